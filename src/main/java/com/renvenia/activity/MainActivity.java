/*
 * Home screen that prepares shared app state and opens lesson packs. onCreate asks for consent
 * unless ads are removed and restores purchases. Until the "ValidData" preference is true it
 * demands a network connection, otherwise showing a dialog that closes the app, and with a
 * connection it runs a version check on the main thread. It sets AppHelper.audioPath,
 * AppHelper.lessonsHost and the database, then wires five pack buttons that each start
 * LessonActivity with group 1 and pack ids 1 to 5. Leaving needs two back presses within three
 * seconds, and the second press cancels all download tasks.
 */
package com.renvenia.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renvenia.AppHelper;
import com.renvenia.BackgroundTask;
import com.renvenia.R;
import com.renvenia.TouchFeedbackListener;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import common.DatabaseBuilder;

public class MainActivity extends AppCompatActivity{
        /**
         * Time in milliseconds of the last back press; static and starting at 0, so the first
         * press always shows the toast.
         */
        private static long back_pressed;
        /**
         * Filled by loadLanguage; the two lists are parallel, so one index gives a language's name
         * and its code.
         */
        public List<String> languageNames = new ArrayList<>();
        public List<String> languageCodes = new ArrayList<>();
        public Button languageButton;

        private ImageButton sentences400Button;
        private ImageButton sentences365Button;
        private ImageButton basicPackButton;
        private ImageButton inLifePackButton;
        private ImageButton commonPackButton;
        /**
         * This button gets only touch feedback here; setting(View) has the form of a layout click
         * handler.
         */
        private ImageButton settingsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // request user consent while ads are shown
        if (!AppHelper.adsRemoved) {
            AppHelper.getInstance().requestConsent(this);
        }

        AppHelper.getInstance().restorePurchases(this);

        // Mode 0 is the same as MODE_PRIVATE, so this reads the same preference file used
        // elsewhere.
        if (!getSharedPreferences("MyLessonsFile", 0).getBoolean("ValidData", false)) {
            if (!AppHelper.isNetworkAvailable(this)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                // Not cancelable, so the only way out is Ok, which finishes the activity.
                dialog.setMessage("Please connect to the internet and try again!").setCancelable(false).setPositiveButton("Ok", (dialog1, which) -> exitApp(dialog1, which));
                dialog.show();
            } else {
                // allow network reading
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                // The version check is why the thread policy is loosened just above; a false
                // result finishes the activity.
                if (!AppHelper.getInstance().isVersionValid(this)) {
                    finish();
                }
            }
        }

        AppHelper.getInstance().showRemoteMessage(this);

        try {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting exception sends audio to the cache directory instead.
            AppHelper.audioPath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        } catch (Exception ex) {
            AppHelper.audioPath = getCacheDir().getPath();
            ex.printStackTrace();
        }

        // A trailing slash lets callers append a file name directly.
        if (!AppHelper.audioPath.endsWith("/")) {
            AppHelper.audioPath += "/";
        }


        // Must run before the listeners and loadLanguage below, which use the button fields; it
        // also starts AppHelper.downloadTasks as an empty list.
        initViews();

        // The saved host wins; the literal is used only when no "LessonsHost" value is stored.
        AppHelper.lessonsHost = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE).getString("LessonsHost", "https://lessons.example");

        sentences400Button.setOnClickListener(v -> openPack400(v));
        sentences365Button.setOnClickListener(v -> openPack365(v));
        basicPackButton.setOnClickListener(v -> openBasicPack(v));
        inLifePackButton.setOnClickListener(v -> openInLifePack(v));
        commonPackButton.setOnClickListener(v -> openCommonPack(v));

        languageButton.setOnClickListener(v -> showLanguageDialog(v));

        loadLanguage();
    }

    private void initViews() {
        sentences400Button = findViewById(R.id.sentences400Button);
        sentences365Button = findViewById(R.id.sentences365Button);
        basicPackButton = findViewById(R.id.basicPackButton);
        inLifePackButton = findViewById(R.id.inLifePackButton);
        commonPackButton = findViewById(R.id.commonPackButton);
        languageButton = findViewById(R.id.languageButton);
        settingsButton = findViewById(R.id.settingButton);

        sentences400Button.setOnTouchListener(new TouchFeedbackListener());
        sentences365Button.setOnTouchListener(new TouchFeedbackListener());
        basicPackButton.setOnTouchListener(new TouchFeedbackListener());
        inLifePackButton.setOnTouchListener(new TouchFeedbackListener());
        commonPackButton.setOnTouchListener(new TouchFeedbackListener());
        languageButton.setOnTouchListener(new TouchFeedbackListener());
        settingsButton.setOnTouchListener(new TouchFeedbackListener());

        AppHelper.downloadTasks = new ArrayList<>();
    }

    /**
     * The list fetched with true is used as codes and the one with false as names; the saved code,
     * or "en", is located in the codes and its name at the same index is shown. The database
     * handle is then opened and assigned to AppHelper.database each time this runs.
     */
    private void loadLanguage() {
        languageCodes = AppHelper.getInstance().getLanguages(true);
        languageNames = AppHelper.getInstance().getLanguages(false);

        String defaultLanguageCode = "en";

        // load selected language
        SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
        String langCode = prefs.getString("LanguageCode", defaultLanguageCode);
        languageButton.setText(languageNames.get(languageCodes.indexOf(langCode)));

        SQLiteDatabase.loadLibs(this);

        AppHelper.database = DatabaseBuilder.create(this, "Data.db").build();
    }

    /**
     * which is the tapped index in languageNames, and the same index in languageCodes gives the
     * code to store; apply writes in the background.
     */
    private void saveLanguage(DialogInterface dialog, int which) {
        // save selected language
        SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LanguageCode", languageCodes.get(which));
        editor.apply();

        languageButton.setText(languageNames.get(which));
    }

    private void exitApp(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Each pack opener sends group 1 and its own pack id, so LessonActivity queries those rows and
     * uses key "1-1" here, "1-2" for the 365 pack and so on.
     */
    private void openPack400(View v) {
        Intent intent = new Intent(this, LessonActivity.class);
        intent.putExtra("PackID", 1);
        intent.putExtra("PackGroupID", 1);
        intent.putExtra("PackName", "400 Sentences (Series)");
        startActivity(intent);
    }

    private void openPack365(View v) {
        Intent intent = new Intent(this, LessonActivity.class);
        intent.putExtra("PackID", 2);
        intent.putExtra("PackGroupID", 1);
        intent.putExtra("PackName", "365 Sentences (Series)");
        startActivity(intent);
    }

    private void openBasicPack(View v) {
        Intent intent = new Intent(this, LessonActivity.class);
        intent.putExtra("PackID", 3);
        intent.putExtra("PackGroupID", 1);
        intent.putExtra("PackName", "900 Sentences (Basic)");
        startActivity(intent);
    }

    private void openInLifePack(View v) {
        Intent intent = new Intent(this, LessonActivity.class);
        intent.putExtra("PackID", 4);
        intent.putExtra("PackGroupID", 1);
        intent.putExtra("PackName", "900 Sentences (In Life)");
        startActivity(intent);
    }

    private void openCommonPack(View v) {
        Intent intent = new Intent(this, LessonActivity.class);
        intent.putExtra("PackID", 5);
        intent.putExtra("PackGroupID", 1);
        intent.putExtra("PackName", "100 Common phrases");
        startActivity(intent);
    }

    private void showLanguageDialog(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Items appear in languageNames order, so the index passed to saveLanguage matches both
        // lists.
        builder.setItems(languageNames.toArray(new CharSequence[languageNames.size()]), (dialog, which) -> saveLanguage(dialog, which));
        builder.show();
    }

    public void setting(View v) {
        startActivity(new Intent(this, SettingActivity.class));
    }

    /**
     * Trace: a press at time t shows the toast; a second press at t+2000 passes because t+3000 is
     * later, and exits; a press at t+4000 instead shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (back_pressed + 3000 > System.currentTimeMillis()) {
            try {
                // Each task is flagged cancelled before the list is emptied; any exception is
                // printed so exiting still goes ahead.
                for (BackgroundTask task : AppHelper.downloadTasks) {
                    task.cancelled = true;
                }

                AppHelper.downloadTasks.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            super.onBackPressed();

            // From Lollipop on, finishAndRemoveTask also drops the task from the recents list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, so each toast restarts the three-second window.
        back_pressed = System.currentTimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the orientation that may have been changed in settings.
        setRequestedOrientation(AppHelper.getSavedOrientation(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
