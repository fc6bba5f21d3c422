/*
 * Starts MainActivity against the test server and checks its start-up path. On a first start it
 * shows the ad consent dialog, checks the app version against the server's version list, shows the
 * maker's message and sets the "ValidData" flag. It closes when the phone is offline or the
 * version is refused. The tests then check that the chosen language is kept in preferences, that
 * each pack button and the settings button starts the right screen with the right extras, and that
 * a quick second back press cancels queued downloads and closes the app.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;
import com.renvenia.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    /**
     * android.R.id.message is the message view in the platform and AppCompat alert layouts, so
     * this reads any AlertDialog's text.
     */
    private static String message(Dialog dialog) {
        return dialog.<TextView>findViewById(android.R.id.message).getText().toString();
    }

    @Test
    public void firstStartAsksConsentChecksTheVersionAndShowsTheMessage() throws Exception {
        // Clearing the "adnetwork" preferences makes Ads.requestConsent see consentAsked as false,
        // so the consent dialog is the first one shown.
        context.getSharedPreferences("adnetwork", Context.MODE_PRIVATE).edit().clear().apply();
        server.close();
        // The replacement server lists 1.7.1, the version the settings screen shows, and has a
        // non-empty message, so the start is accepted and the message dialog appears.
        server = serve("1.6.0, 1.7.1", "New lessons every week!");
        MainActivity main = startMain();
        assertTrue(message(ShadowDialog.getShownDialogs().get(0)).startsWith("This app shows ads."));
        assertFalse(main.isFinishing());
        assertTrue(prefs().getBoolean("ValidData", false));
        // The message comes from a network call, so the test polls until the newest dialog is an
        // AlertDialog holding it. The consent dialog, built with the platform AlertDialog class,
        // does not match the AppCompat type.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "New lessons every week!".equals(message(ShadowDialog.getLatestDialog())));
        assertEquals("English", main.languageButton.getText().toString());
        assertTrue(AppHelper.audioPath.endsWith("/"));
        assertEquals(server.url(), AppHelper.lessonsHost);
        // More than 10 rows in tblDetail shows that the lesson database was opened and filled
        // during start-up.
        assertTrue(AppHelper.database.rawQuery("SELECT * FROM tblDetail", null).getCount() > 10);
    }

    @Test
    public void firstStartOfflineAsksForTheNetworkAndOkCloses() {
        // Robolectric then gives null for the active network, which the app must read as being
        // offline.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = startMain();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please connect to the internet and try again!", message(dialog));
        assertFalse(main.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click queued on the main thread before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
        assertFalse(prefs().getBoolean("ValidData", false));
    }

    @Test
    public void refusedVersionCloses() throws Exception {
        server.close();
        // 1.8.0 alone leaves out the app's 1.7.1, so MainActivity finishes during start-up and
        // never sets ValidData.
        server = serve("1.8.0", "");
        assertTrue(startMain().isFinishing());
        assertFalse(prefs().getBoolean("ValidData", false));
    }

    @Test
    public void chosenLanguageIsSavedAndShown() {
        MainActivity main = startMain();
        main.languageButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The test relies on the dialog listing languages in the same order as languageNames, so
        // French's index there is its row in the list.
        int french = main.languageNames.indexOf("French");
        dialog.getListView().performItemClick(null, french, french);
        assertEquals("fr", prefs().getString("LanguageCode", null));
        assertEquals("French", main.languageButton.getText().toString());
        // A second MainActivity reads the code back from preferences, which shows the choice
        // outlives the activity.
        assertEquals("French", startMain().languageButton.getText().toString());
    }

    @Test
    public void buttonsOpenThePacksAndSettings() {
        MainActivity main = startMain();
        // The two arrays run in parallel, and PackID is the index plus one: basicPackButton, at
        // index 2, must send PackID 3. Every pack belongs to group 1.
        int[] buttons = {R.id.sentences400Button, R.id.sentences365Button, R.id.basicPackButton, R.id.inLifePackButton, R.id.commonPackButton};
        String[] names = {"400 Sentences (Series)", "365 Sentences (Series)", "900 Sentences (Basic)", "900 Sentences (In Life)", "100 Common phrases"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(LessonActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(i + 1, intent.getIntExtra("PackID", 0));
            assertEquals(1, intent.getIntExtra("PackGroupID", 0));
            assertEquals(names[i], intent.getStringExtra("PackName"));
        }
        main.findViewById(R.id.settingButton).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondBackWithinThreeSecondsCancelsDownloadsAndCloses() {
        MainActivity main = startMain();
        // The task is only added to the list and never run, so the test checks that it is
        // cancelled, not that it stops a download.
        BackgroundTask task = new BackgroundTask(server.url() + "/Data/CrazyEnglish/101.wav", new java.io.File(AppHelper.audioPath, "101.wav"));
        AppHelper.downloadTasks.add(task);
        // The two presses come back to back, well inside the three-second window. The first only
        // warns with a toast.
        main.onBackPressed();
        assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(task.cancelled);
        assertTrue(AppHelper.downloadTasks.isEmpty());
        assertTrue(main.isFinishing());
    }
}
