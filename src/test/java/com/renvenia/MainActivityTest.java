package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;
import com.renvenia.activity.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    @Test
    public void firstStartOnlineChecksVersionAndOpensTheScreen() {
        MainActivity main = startMain();
        assertFalse(main.isFinishing());
        assertTrue(prefs().getBoolean("ValidData", false));
        assertEquals("English", main.languageButton.getText().toString());
        assertTrue(AppHelper.currentTitle.endsWith("/"));
        assertEquals(server.url(), AppHelper.savedPath);
    }
}
