/*
 * Lists the lessons of one pack, read from the encrypted database, and scrolls to the lesson last
 * saved for that pack. onCreate takes the pack group, pack id and name from the launching Intent
 * and opens the shared AppHelper.database if it is not open yet. It then walks the tblDetail rows
 * twice: first to collect every lesson ID, then to build one LessonItem per row. Each item carries
 * the full ID list and the pack key. onResume refreshes the list and defers the scroll until the
 * RecyclerView has laid out.
 */
package com.renvenia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.AppHelper;
import com.renvenia.DividerDecoration;
import com.renvenia.LessonItem;
import com.renvenia.R;
import com.renvenia.SpacingDecoration;
import com.renvenia.TouchFeedbackListener;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import common.DatabaseBuilder;
import common.LessonAdapter;

public class LessonActivity extends AppCompatActivity {
    ArrayList<LessonItem> lessons = new ArrayList<>();
    LessonAdapter adapter;

    ImageButton backButton;
    RecyclerView recyclerView;
    TextView titleView;

    /**
     * Preference key of the form "packGroupID-packID", e.g. group 1, pack 3 gives "1-3"; it is
     * also handed to every LessonItem.
     */
    String lessonKey;
    /**
     * IDs in cursor order, so an ID's index here equals its row's adapter position, which is what
     * the scroll relies on.
     */
    ArrayList<String> lessonIds;

    private void initViews() {
        backButton = findViewById(R.id.backButton);
        recyclerView = findViewById(R.id.recycler_view);
        titleView = findViewById(R.id.titleView);

        backButton.setOnTouchListener(new TouchFeedbackListener());
        backButton.setOnClickListener(v -> onBackClick(v));
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * The stored value is a lesson ID, so it is turned into a position through lessonIds; nothing
     * happens when the pack has no saved entry, and the "1" default is never used because contains
     * is checked first.
     */
    private void scrollToSavedLesson() {
        SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);

        if (prefs.contains(lessonKey)) {
            String lessonId = prefs.getString(lessonKey,"1");
            int indexOfLesson = lessonIds.indexOf(lessonId);

            recyclerView.smoothScrollToPosition(indexOfLesson);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);

        // Reinstates the static audio path and ads flag when the activity is recreated from a
        // saved Bundle; it also opens the database if needed, so the check below only repeats
        // that.
        restoreState(savedInstanceState);

        setRequestedOrientation(AppHelper.getSavedOrientation(this));
        initViews();

        Intent intent = getIntent();
        // Missing extras fall back to 0 for both ids and null for the name.
        int packGroupID = intent.getIntExtra("PackGroupID", 0);
        int packID = intent.getIntExtra("PackID", 0);
        String packName = intent.getStringExtra("PackName");

        if (AppHelper.database == null) {
            SQLiteDatabase.loadLibs(this);
            AppHelper.database = DatabaseBuilder.create(this, "Data.db").build();
        }

        // Rows of the requested pack; the cursor order becomes the list order and the scroll
        // order.
        Cursor cursor = AppHelper.database.rawQuery("SELECT * FROM tblDetail WHERE PackGroupID = " + packGroupID + " AND PackID = " + packID + ";", null);
        cursor.moveToFirst();

        // get all lesson ids
        lessonIds = new ArrayList<>();

        // moveToFirst has already placed the cursor, so the do-while reads the first row before
        // testing for the next one.
        do {
            String lessonID = cursor.getString(cursor.getColumnIndex("ID"));
            lessonIds.add(lessonID);
        } while (cursor.moveToNext());

        // Rewinds the cursor for the second pass over the same rows.
        cursor.moveToFirst();

        lessonKey = packGroupID + "-" + packID;

        do {
            String id = cursor.getString(cursor.getColumnIndex("ID"));
            String title = cursor.getString(cursor.getColumnIndex("Title"));
            String content = cursor.getString(cursor.getColumnIndex("Content"));
            // fromHtml strips the markup, blank lines collapse to single breaks and the preview is
            // cut to 250 characters plus "...", e.g. 300 characters become 253.
            content = Html.fromHtml(content).toString();
            content = content.replaceAll("\n\n","\n").trim();
            if (content.length() > 250) {
                content = content.substring(0, 250) + "...";
            }
            // The untouched HTML is kept separately from the shortened preview.
            String contentLong = cursor.getString(cursor.getColumnIndex("Content"));

            // Only the last path segment is kept, e.g. "data/a/b.mp3" gives "b.mp3". It is
            // appended to a folder under AppHelper.lessonsHost.
            String strAudioPath = cursor.getString(cursor.getColumnIndex("Audio")).replaceAll("data/", "");
            String[] pathComponents = strAudioPath.split("/");
            String strAudioName = pathComponents[pathComponents.length - 1];
            String strAudioFilePath = AppHelper.lessonsHost + "/Data/CrazyEnglish/" + strAudioName;
            // Every item receives the same lessonIds list and lessonKey.
            LessonItem lesson = new LessonItem(id, title, content, contentLong, strAudioFilePath, packName, lessonKey, lessonIds);
            lessons.add(lesson);
        } while (cursor.moveToNext());

        cursor.close();

        titleView.setText(packName);

        adapter = new LessonAdapter(this, R.layout.item_lesson, lessons);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Two decorations are stacked: a divider and a spacing of 2.
        recyclerView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.HORIZONTAL));
        recyclerView.addItemDecoration(new SpacingDecoration(2));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orientation is reapplied because it may have been changed in settings while this screen
        // was in the background.
        AppHelper.getInstance().showBanner(this);
        setRequestedOrientation(AppHelper.getSavedOrientation(this));
        // Redraws all rows on each return to the screen.
        adapter.notifyDataSetChanged();
        // Posting delays the scroll until the queued layout pass has run, so positions exist.
        recyclerView.post(() -> scrollToSavedLesson());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("AUDIO_PATH", AppHelper.audioPath);
        outState.putBoolean("DisableAds", AppHelper.adsRemoved);
    }

    /**
     * Only a non-null Bundle is read, and the ads flag defaults to false when absent;
     * SQLiteDatabase.loadLibs must run before the SQLCipher database is built.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            AppHelper.audioPath = savedInstanceState.getString("AUDIO_PATH");
            AppHelper.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
        }

        if (AppHelper.database == null) {
            SQLiteDatabase.loadLibs(this);
            AppHelper.database = DatabaseBuilder.create(this, "Data.db").build();
        }
    }
}
