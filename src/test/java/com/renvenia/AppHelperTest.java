/*
 * Checks the pure helpers with fixed inputs: time formatting, percentages when ExoPlayer's
 * C.TIME_UNSET marks an unknown duration, and the HTML-to-text and URL joins. Robolectric supplies
 * the Android Html and Uri classes these helpers call.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {
    @Test
    public void playbackPositionRules() {
        assertEquals("0:00", AppHelper.formatDuration(999));
        assertEquals("1:05", AppHelper.formatDuration(65000));
        assertEquals("1:01:01", AppHelper.formatDuration(3661000));
        assertEquals(0, AppHelper.percentOfTime(500, C.TIME_UNSET));
        assertEquals(50, AppHelper.percentOfTime(500, 1000));
        assertEquals(100, AppHelper.percentOfTime(1200, 1000));
        assertEquals(500, AppHelper.scaleByPercent(50, 1000));
        assertEquals(0, AppHelper.scaleByPercent(50, (int) C.TIME_UNSET));
    }

    @Test
    public void lessonTextKeepsOneLineForEachShownLine() {
        assertEquals("I. EXAMPLES:\n1. A & B\nII. DIALOGUES:\nA: Hi",
                AppHelper.htmlToText("<b>I. EXAMPLES:</b>\n1. A &amp; B\n\n<b>II. DIALOGUES:</b>\n<i>A: Hi</i>\n"));
        assertEquals("https://lessons.example/Data/CrazyEnglish/101.wav",
                AppHelper.resolveUrl("https://lessons.example/Data/CrazyEnglish/", "101.wav"));
    }
}
