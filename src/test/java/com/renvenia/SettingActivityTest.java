/*
 * Opens SettingActivity from MainActivity's settings button and checks its list rows by position.
 * Row 0 holds the orientation choice, row 1 the size of the downloaded audio, row 3 the ad-removal
 * price and state, rows 5, 6, 7 and 9 start outside intents, and row 10 shows the version. Rows
 * are read by building them through the list adapter, and taps go through performItemClick. The
 * ad-removal tests drive AppHelper's billing state directly: they set skuDetails for the price and
 * call onPurchasesUpdated to report a purchase.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;
import com.renvenia.activity.SettingActivity;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTest {
    /**
     * JUnit makes a new instance for each test, so main starts as null in every test and is then
     * shared by all of that test's openSettings calls.
     */
    private MainActivity main;

    /**
     * Reuses main when a test has already set it, so the settings screen and any later follow
     * calls all come from the same MainActivity.
     */
    private ActivityController<SettingActivity> openSettings() {
        if (main == null) {
            main = startMain();
        }
        main.findViewById(R.id.settingButton).performClick();
        return follow(main, SettingActivity.class);
    }

    private static ListView list(SettingActivity settings) {
        return settings.findViewById(R.id.listviewid);
    }

    private static String value(SettingActivity settings, int row) {
        // Builds the row from the adapter with no view to reuse, so the text reflects the
        // adapter's current data even when the row is not on screen.
        View view = list(settings).getAdapter().getView(row, null, list(settings));
        return view.<TextView>findViewById(R.id.valueText).getText().toString();
    }

    private static void tap(SettingActivity settings, int row) {
        // With a null view, the position is passed as both position and id to the list's item
        // click listener.
        list(settings).performItemClick(null, row, row);
    }

    @Test
    public void landscapeIsSavedAndTakenByTheScreens() {
        SettingActivity settings = openSettings().get();
        View row = list(settings).getAdapter().getView(0, null, list(settings));
        // The radio button sits in a detached row built by getView, but its click listener still
        // saves the choice.
        row.findViewById(R.id.radioLandscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppHelper.getSavedOrientation(settings));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, settings.getRequestedOrientation());
        // This MainActivity is not stored. The clicks below still go through the first one, held
        // in main.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, startMain().getRequestedOrientation());
        main.findViewById(R.id.basicPackButton).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, follow(main, LessonActivity.class).get().getRequestedOrientation());
        // A new SettingActivity must read the saved choice back and check the landscape button.
        SettingActivity again = openSettings().get();
        assertTrue(list(again).getAdapter().getView(0, null, list(again)).<RadioButton>findViewById(R.id.radioLandscape).isChecked());
    }

    @Test
    public void storageShowsTheDownloadsSizeAndYesEmptiesIt() throws Exception {
        main = startMain();
        // 3072 bytes are 3 × 1024, so the row must show "3 KB", which means sizes are counted in
        // units of 1024.
        FileUtils.writeByteArrayToFile(new File(AppHelper.audioPath, "101.wav"), new byte[3072]);
        SettingActivity settings = openSettings().get();
        assertEquals("3 KB", value(settings, 1));
        tap(settings, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the positive button run before the folder and the row are
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, new File(AppHelper.audioPath).list().length);
        assertEquals("0 bytes", value(settings, 1));
    }

    @Test
    public void removeAdsShowsThePriceAndTellsTheUserWhenBillingIsUnavailable() throws Exception {
        main = startMain();
        // The price has to be in place before the screen opens. Row 3 then shows it and stores it
        // in preferences under the product id "removeads".
        AppHelper.getInstance().skuDetails = Collections.singletonList(new SkuDetails(
                "{\"productId\":\"removeads\",\"type\":\"inapp\",\"price\":\"$1.99\"}"));
        SettingActivity settings = openSettings().get();
        assertEquals("$1.99", value(settings, 3));
        assertEquals("$1.99", prefs().getString("removeads", null));
        tap(settings, 3);
        // String.valueOf turns a missing toast (null) into "null", so polling does not throw
        // before the toast appears. The assertion expects billing to be unavailable in this
        // environment, so no purchase happens.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Purchases are not available now"));
        assertFalse(AppHelper.adsRemoved);
    }

    @Test
    public void reportedPurchaseRemovesTheAds() throws Exception {
        // openSettings sets main, so the pack below is opened from the same MainActivity and both
        // screens are alive when the purchase arrives.
        ActivityController<SettingActivity> controller = openSettings();
        main.findViewById(R.id.sentences400Button).performClick();
        ActivityController<LessonActivity> lessons = follow(main, LessonActivity.class);
        ViewGroup screen = (ViewGroup) ((ViewGroup) lessons.get().findViewById(android.R.id.content)).getChildAt(0);
        int withBanner = screen.getChildCount();

        // Reports, with an OK response, one acknowledged purchase in state 0 of product
        // "removeads", as billing would.
        AppHelper.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"removeads\",\"purchaseState\":0,\"purchaseToken\":\"t\",\"acknowledged\":true}", "")));
        assertTrue(AppHelper.adsRemoved);
        assertTrue(prefs().getBoolean("DisableAds", false));
        // The settings screen shows the check mark only after a pause and resume, so the row is
        // refreshed in onResume.
        controller.pause().resume();
        assertEquals("\u2714", value(controller.get(), 3));
        lessons.pause().resume();
        // On resume the lesson screen loses exactly one child, the banner that Ads.hideBanner
        // removes.
        assertEquals(withBanner - 1, screen.getChildCount());
        int dialogs = ShadowDialog.getShownDialogs().size();
        AppHelper.getInstance().showInterstitial(main, null);
        // Ads.showInterstitial posts its dialog to the main looper, so the looper is idled before
        // counting. A count that has not changed means no interstitial was asked for.
        ShadowLooper.idleMainLooper();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Clearing the static flag and starting again shows that start-up restores the purchase,
        // which is not kept only in memory.
        AppHelper.adsRemoved = false;
        startMain();
        assertTrue(AppHelper.adsRemoved);
    }

    @Test
    public void linkRowsStartTheirIntents() {
        SettingActivity settings = openSettings().get();
        assertEquals("1.7.1", value(settings, 10));
        tap(settings, 5);
        assertEquals("market://details?id=com.renvenia", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, 6);
        // The share row and the email row start a chooser, so the real intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.renvenia"));
        tap(settings, 7);
        assertEquals("https://apps.example/get_moreapp.php?package=com.renvenia", shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, 9);
        Intent email = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The recipient is the scheme-specific part of the email intent's data URI.
        assertEquals("support@app.example", email.getData().getSchemeSpecificPart());
    }
}
