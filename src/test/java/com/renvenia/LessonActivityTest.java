/*
 * Drives LessonActivity, the pack screen that MainActivity's pack buttons open, and checks four
 * things: that it lists a pack's lessons with short summaries, marks the opened lesson and scrolls
 * to it; that it keeps a single ad banner across pause and resume; that a tapped row starts
 * DetailActivity with the lesson's extras and queues an audio download in AppHelper.downloadTasks;
 * and that a BackgroundTask that is cancelled, or whose fetch fails, leaves no file in
 * AppHelper.audioPath. The helpers openPack and row give each test a started pack screen and a
 * bound row.
 */
package com.renvenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.activity.DetailActivity;
import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

public class LessonActivityTest extends AppTest {
    /**
     * Clicks the given pack button on a fresh MainActivity and hands back, through AppTest's
     * follow, the controller of the LessonActivity that the click leads to.
     */
    private ActivityController<LessonActivity> openPack(int button) {
        MainActivity main = startMain();
        main.findViewById(button).performClick();
        return follow(main, LessonActivity.class);
    }

    /**
     * Binds a new view holder of view type 0 for the position, so rows that are not laid out can
     * be read too. findViewHolderForAdapterPosition gives null for such rows.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * The short w360dp-h320dp screen and native graphics give the list real measured rows, so the
     * waitFor below can see that the three lessons do not all fit and that the list scrolled.
     */
    @Test
    @Config(qualifiers = "w360dp-h320dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void packListsItsLessonsMarksTheOpenedAndScrollsToTheLast() throws Exception {
        // Seeds the pack's key "1-1" with "3" and the flag "1-1-3". The assertions below expect
        // these to mark the third row (position 2) as opened and to make it the row the list
        // scrolls to.
        prefs().edit().putString("1-1", "3").putBoolean("1-1-3", true).apply();
        ActivityController<LessonActivity> controller = openPack(R.id.sentences400Button);
        LessonActivity activity = controller.get();
        assertEquals("400 Sentences (Series)", activity.<TextView>findViewById(R.id.titleView).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Lesson 1: Greetings", first.<TextView>findViewById(R.id.title).getText().toString());
        String summary = first.<TextView>findViewById(R.id.content).getText().toString();
        assertTrue(summary, summary.startsWith("I. EXAMPLES: 1. Hello, how are you?") && summary.endsWith("..."));
        // The summary is cut and ends with "...", so its 253 characters are 250 of lesson text
        // plus the three dots.
        assertEquals(253, summary.length());
        // INVISIBLE, not GONE, is expected for rows not yet opened, so the mark keeps its space
        // and the rows stay aligned.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.opened).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.opened).getVisibility());
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Scrolling happens after layout, so the test polls until the list has left the top (first
        // fully visible row above 0) and the last row, 2, is fully in view.
        waitFor(() -> layout.findFirstCompletelyVisibleItemPosition() > 0 && layout.findLastCompletelyVisibleItemPosition() == 2);

        // The first child of the content view is the activity's root layout, the same group
        // Ads.showBanner adds its banner to.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int views = screen.getChildCount();
        // A pause and resume must not add a second banner. Ads.showBanner looks for its tag first,
        // so the child count stays the same.
        controller.pause().resume();
        assertEquals(views, screen.getChildCount());
        // addView appends the banner, so it is the root's last child.
        assertEquals("Ad banner", ((TextView) screen.getChildAt(views - 1)).getText().toString());
    }

    @Test
    public void tappingALessonOpensItAndFetchesItsAudio() throws Exception {
        LessonActivity activity = openPack(R.id.basicPackButton).get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Row 0 is laid out on the default screen, so its real holder exists and can be clicked.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Lesson 1: Numbers", intent.getStringExtra("Title"));
        assertTrue(intent.getStringExtra("Content").startsWith("<b>I. EXAMPLES:</b>\n1. I am twenty years old."));
        // The audio URL is built on the test server's address, the same value MainActivityTest
        // finds in AppHelper.lessonsHost.
        assertEquals(server.url() + "/Data/CrazyEnglish/301.wav", intent.getStringExtra("AudioSrc"));
        assertEquals("6", intent.getStringExtra("ID"));
        assertEquals("900 Sentences (Basic)", intent.getStringExtra("PackName"));
        assertEquals("1-3", intent.getStringExtra("KeyStore"));
        assertEquals(Arrays.asList("6", "7"), intent.getStringArrayListExtra("ArrayID"));

        // Besides starting DetailActivity, the tap queues exactly one download. The test then
        // waits until the file exists and the task has left the list.
        File audio = new File(AppHelper.audioPath, "301.wav");
        assertEquals(1, AppHelper.downloadTasks.size());
        waitFor(() -> audio.exists() && AppHelper.downloadTasks.isEmpty());
        // The same length as the file served from StandInServer.LESSONS shows that the whole body
        // was written, not just part of it.
        assertEquals(new File(StandInServer.LESSONS, "Data/CrazyEnglish/301.wav").length(), audio.length());
    }

    @Test
    public void cancelledOrFailedFetchLeavesNoFile() {
        // MainActivity is started first because both tasks build their target paths from
        // AppHelper.audioPath.
        startMain();
        BackgroundTask cancelled = new BackgroundTask(server.url() + "/Data/CrazyEnglish/101.wav", new File(AppHelper.audioPath, "101.wav"));
        // With cancelled set before run, the task is expected to write nothing.
        cancelled.cancelled = true;
        cancelled.run();
        // No 999.wav is served, so the server answers 404 with an empty body and this run fails.
        new BackgroundTask(server.url() + "/Data/CrazyEnglish/999.wav", new File(AppHelper.audioPath, "999.wav")).run();
        // The folder must exist yet be empty. list() gives null for a missing folder, which would
        // fail this comparison.
        assertArrayEquals(new String[0], new File(AppHelper.audioPath).list());
    }
}
