/*
 * The base for screen tests. Before each test it clears AppHelper's static state and its
 * singleton, so nothing leaks from earlier tests. It then starts a StandInServer, writes its
 * address into both host preferences, and presets the ad-consent flag. The helpers drive the app
 * as a user would: start MainActivity, follow the intent each screen starts, and run the main
 * looper while background threads work.
 */
package com.renvenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.renvenia.activity.DetailActivity;
import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Starts the stand-in server, points the app at it and starts its screens as the app does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The singleton keeps a billing client and a context from the previous test, so it is
        // cleared by reflection. The field name must match the one in AppHelper.
        Field instance = AppHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppHelper.database = null;
        AppHelper.adsRemoved = false;
        AppHelper.downloadTasks = new ArrayList<>();
        // Each test starts with a server that allows "1.7.1" and has no message. A test that needs
        // other answers can call serve again.
        server = serve("1.7.1", "");
        context.getSharedPreferences("adnetwork", Context.MODE_PRIVATE).edit().putBoolean("consentAsked", true).apply();
    }

    @After
    public void stopServer() {
        server.close();
    }

    protected StandInServer serve(String versions, String message) throws Exception {
        StandInServer standIn = new StandInServer(StandInServer.LESSONS, versions, message);
        // Lessons and the app's own server calls both go to this one address. It is written before
        // any screen starts.
        prefs().edit().putString("LessonsHost", standIn.url()).putString("AppsHost", standIn.url()).apply();
        return standIn;
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
    }

    protected MainActivity startMain() {
        // setup() runs create, start, resume and visible, so the screen is ready to be clicked.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the activity that from asked for last. */
    protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Takes the next intent off the shadow's queue, so each started activity can be followed
        // only once. The assertion fails at once if a different screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Opens lesson row of the first pack from its list, as a user does, and returns before the
     * UI thread runs on: only then does the lesson load and play.
     */
    protected DetailActivity openLesson(int row) throws InterruptedException {
        MainActivity main = startMain();
        main.findViewById(R.id.sentences400Button).performClick();
        LessonActivity list = follow(main, LessonActivity.class).get();
        RecyclerView lessons = list.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for rows not laid out, so row must be one
        // the first screen shows.
        lessons.findViewHolderForAdapterPosition(row).itemView.performClick();
        return follow(list, DetailActivity.class).get();
    }

    protected static String caption(DetailActivity detail) {
        return detail.<Button>findViewById(R.id.caption).getText().toString();
    }

    protected static ExoPlayer player(DetailActivity detail) {
        try {
            Field player = DetailActivity.class.getDeclaredField("player");
            player.setAccessible(true);
            return (ExoPlayer) player.get(detail);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Runs the UI thread, and lets other threads work, until done holds or 50 s of its clock have passed. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 50 ms on the main looper's clock make up the 50 s limit. The real 10 ms
        // sleep gives download and player threads time to run between rounds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // The condition is checked once more, so one that comes true on the last round still
        // passes.
        org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
    }
}
