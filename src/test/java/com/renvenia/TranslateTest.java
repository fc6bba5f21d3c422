/*
 * Opens a lesson in DetailActivity and presses its translate button. The tests then read the page
 * from the WebView's last loadDataWithBaseURL call. With French chosen, each text line must be
 * followed by its translation in grey italics, as returned by the server's /translate, which
 * prefixes lines with "[fr] ". A second press must bring back the plain lesson. A failed call must
 * show a toast and deselect the button, and with the default English the button stays disabled.
 */
package com.renvenia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.renvenia.activity.DetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TranslateTest extends AppTest {
    private static String html(DetailActivity detail) {
        // The last loaded data is always the latest render, so each call sees the current state of
        // the page.
        return shadowOf(detail.<WebView>findViewById(R.id.html_webview)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void eachLineGetsItsTranslationAndAgainThePlainLesson() throws Exception {
        // The preferences are set before openLesson so the lesson opens with French chosen.
        prefs().edit().putString("LanguageCode", "fr").putBoolean("AutoNext", false).apply();
        DetailActivity detail = openLesson(0);
        // The lesson loads after opening, so the test waits for its caption before pressing
        // translate.
        waitFor(() -> "Lesson 1: Greetings".equals(caption(detail)));
        detail.findViewById(R.id.translate).performClick();
        waitFor(() -> html(detail).contains("[fr]"));
        String html = html(detail);
        // Each translated line keeps the original text, then a <BR>, the grey italic translation
        // in brackets and another <BR>. The title keeps its <b> wrapper around both.
        assertTrue(html, html.contains("<b>Lesson 1: Greetings<BR><font color='#696969'><i>([fr] Lesson 1: Greetings)</i></font><BR></b>"));
        assertTrue(html, html.contains("1. Hello, how are you?<BR><font color='#696969'><i>([fr] 1. Hello, how are you?)</i></font><BR>"));
        assertTrue(html, html.contains("B: Nice to meet you too, Anna.<BR><font color='#696969'><i>([fr] B: Nice to meet you too, Anna.)</i></font><BR>"));
        // Section headings get no translation: each is followed straight away by the next line's
        // text.
        assertTrue(html, html.contains("I. EXAMPLES:<BR>1.") && html.contains("II. DIALOGUES:<BR>A:"));

        detail.findViewById(R.id.translate).performClick();
        // A second press toggles back without a network call, so the check follows at once with no
        // wait.
        assertFalse(html(detail).contains("[fr]"));
        assertTrue(html(detail).contains("<b>Lesson 1: Greetings</b>"));
    }

    @Test
    public void failedTranslationTellsTheUserAndDeselects() throws Exception {
        prefs().edit().putString("LanguageCode", "fr").putBoolean("AutoNext", false).apply();
        DetailActivity detail = openLesson(0);
        waitFor(() -> "Lesson 1: Greetings".equals(caption(detail)));
        // The server from serve is closed before the tap, and the translation below is expected to
        // fail.
        serve("1.7.1", "").close();
        detail.findViewById(R.id.translate).performClick();
        waitFor(() -> "Translation errors! Please check your connection and try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.findViewById(R.id.translate).isSelected());
        // No <font markup is left, so a failure leaves the page untranslated.
        assertFalse(html(detail).contains("<font"));
    }

    @Test
    public void englishCannotBeTranslated() throws Exception {
        // English is the default language, and nothing is translated into it, so the button starts
        // disabled.
        assertFalse(openLesson(0).findViewById(R.id.translate).isEnabled());
    }
}
