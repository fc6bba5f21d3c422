/*
 * Downloads one lesson's audio on its own thread. It streams the URL into "<target>.part" and
 * renames that to the target only if the stream was read to its end and cancelled is still false,
 * so the target path appears only for a finished download and LessonAdapter's exists check can
 * rely on it. Whatever the outcome, the part file is deleted unless it was renamed, and the task
 * then removes itself from AppHelper.downloadTasks on the main thread.
 */
package com.renvenia;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one lesson's audio into the download folder off the UI thread. It stays in
 * AppHelper.downloadTasks while pending; setting cancelled stops it, and a fetch that does not finish
 * leaves no file behind.
 */
public class BackgroundTask extends Thread {
    /**
     * Volatile, so a write from the UI thread is seen by the copy loop. It is checked between
     * buffers, so a cancel takes effect within one more 8 KB read.
     */
    public volatile boolean cancelled;
    private final String url;
    private final File target;

    public BackgroundTask(String url, File target) {
        this.url = url;
        this.target = target;
    }

    @Override
    public void run() {
        File part = new File(target.getPath() + ".part");
        boolean done = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                connection.disconnect();
            }
            // A cancel that arrives after the last read still stops the rename.
            done = !cancelled && part.renameTo(target);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (!done) {
                part.delete();
            }
            // Posted instead of removed directly, because the list is a plain ArrayList that the
            // main thread also adds to.
            new Handler(Looper.getMainLooper()).post(() -> AppHelper.downloadTasks.remove(this));
        }
    }
}
