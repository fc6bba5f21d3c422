/*
 * Drives the lesson screen end to end. A lesson loads its caption and HTML, plays to its end and
 * moves on to the next while progress is saved. The controls change the player's repeat mode, play
 * state, speed and position. The caption opens the pack's lessons in a dialog. A track change
 * shows an interstitial that pauses playback until it is closed. Offline with no local copy,
 * nothing plays. Loading and playback finish on other threads, so each test waits on visible state
 * with waitFor.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.renvenia.activity.DetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DetailActivityTest extends AppTest {
    /**
     * Reads which drawable resource the button now shows, so play can be told from pause.
     */
    private static int icon(DetailActivity detail, int id) {
        return shadowOf(detail.<ImageButton>findViewById(id).getDrawable()).getCreatedFromResId();
    }

    /** The interstitial stand-in's view while it shows. */
    private static View ad() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Any other dialog, or the ad once closed, gives null, so waitFor can wait for the ad both
        // to appear and to go.
        return dialog.isShowing() && view instanceof TextView
                && ((TextView) view).getText().toString().startsWith("Interstitial") ? view : null;
    }

    @Test
    public void lessonShowsPlaysToTheEndAndTheNextFollows() throws Exception {
        DetailActivity detail = openLesson(0);
        WebView web = detail.findViewById(R.id.html_webview);
        // The caption and the page load separately, so the test waits for both.
        waitFor(() -> "Lesson 1: Greetings".equals(caption(detail)) && shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<b>Lesson 1: Greetings</b>") && html.contains("1. Hello, how are you?"));
        // AutoNext is left at its default here, which lets the second lesson start by itself after
        // the first ends.
        waitFor(() -> "Lesson 2: At the Station".equals(caption(detail)));
        // The pack key "1-1" now holds the current id "2", and "1-1-2" is the opened mark that
        // LessonAdapter reads.
        assertEquals("2", prefs().getString("1-1", null));
        assertTrue(prefs().getBoolean("1-1-2", false));
    }

    @Test
    public void controlsDrivePlayback() throws Exception {
        DetailActivity detail = openLesson(0);
        // Repeat is chosen before the player exists, so the player must pick the mode up when it
        // is created.
        detail.findViewById(R.id.repeat).performClick();
        assertTrue(detail.findViewById(R.id.repeat).isSelected());
        waitFor(() -> player(detail) != null && player(detail).isPlaying());
        ExoPlayer player = player(detail);
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());

        detail.findViewById(R.id.playpause).performClick();
        assertFalse(player.getPlayWhenReady());
        assertEquals(R.drawable.ic_play, icon(detail, R.id.playpause));
        detail.findViewById(R.id.playpause).performClick();
        assertTrue(player.getPlayWhenReady());
        assertEquals(R.drawable.ic_pause, icon(detail, R.id.playpause));

        // One step up from 1.0 gives 1.1, which is saved at once. Two steps down from there give
        // 0.9.
        detail.findViewById(R.id.speed_faster).performClick();
        assertEquals("1.1x", detail.<TextView>findViewById(R.id.speed).getText().toString());
        assertEquals(1.1f, prefs().getFloat("AudioSpeed", 0), 0.001f);
        detail.findViewById(R.id.speed_slower).performClick();
        detail.findViewById(R.id.speed_slower).performClick();
        assertEquals(0.9f, player.getPlaybackParameters().speed, 0.001f);

        // Paused first, so the position cannot move between the seek and the check.
        detail.findViewById(R.id.playpause).performClick();
        SeekBar seekBar = detail.findViewById(R.id.progress_bar);
        // Progress 50 on the bar's default maximum of 100 is half. Ending the drag is what seeks,
        // to half the duration within 1 ms.
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(player.getDuration() / 2, player.getCurrentPosition(), 1);

        // Back from the first lesson stays on the first lesson; next then moves to lesson 2.
        detail.findViewById(R.id.back).performClick();
        assertEquals("Lesson 1: Greetings", caption(detail));
        detail.findViewById(R.id.next).performClick();
        waitFor(() -> "Lesson 2: At the Station".equals(caption(detail)));
    }

    @Test
    public void captionListsThePackAndATapLoadsTheChosenLesson() throws Exception {
        // With AutoNext off, lesson 1 stays loaded while the dialog is in use.
        prefs().edit().putBoolean("AutoNext", false).apply();
        DetailActivity detail = openLesson(0);
        waitFor(() -> "Lesson 1: Greetings".equals(caption(detail)));
        detail.findViewById(R.id.caption).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("400 Sentences (Series)", dialog.<TextView>findViewById(R.id.text).getText().toString());
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // Waits until the dialog's list has laid out all three rows of the pack.
        waitFor(() -> list.getChildCount() == 3);
        View row = list.getChildAt(2);
        float x = row.getX() + 5, y = row.getY() + 5;
        long now = SystemClock.uptimeMillis();
        // A real down and up pair is sent, because the dialog's list reacts to item touches, not
        // to performClick.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertFalse(dialog.isShowing());
        waitFor(() -> "Lesson 3: Shopping".equals(caption(detail)));
        // The chosen lesson loads in the same screen, without starting a new activity.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void secondTrackShowsTheInterstitialWhichPausesPlayback() throws Exception {
        DetailActivity detail = openLesson(1);
        waitFor(() -> "Lesson 2: At the Station".equals(caption(detail)));
        // Pressing next from the second lesson brings the track change on which the interstitial
        // shows.
        detail.findViewById(R.id.next).performClick();
        waitFor(() -> ad() != null && "Lesson 3: Shopping".equals(caption(detail)));
        // Playback stays paused while the ad shows. Tapping the ad closes it, and play resumes.
        assertFalse(player(detail).getPlayWhenReady());
        ad().performClick();
        waitFor(() -> ad() == null && player(detail).getPlayWhenReady());
    }

    @Test
    public void offlineWithoutALocalCopyNothingPlays() throws Exception {
        // With the server closed and no active network, no download or stream can succeed. The
        // saved ValidData stands in for an earlier successful version check.
        server.close();
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        prefs().edit().putBoolean("ValidData", true).apply();
        DetailActivity detail = openLesson(2);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("No internet connectivity"));
        // With no audio to be had, no player is ever created.
        assertNull(player(detail));
    }
}
