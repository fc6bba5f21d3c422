/*
 * Stand-in for the ad network's SDK (consent form, banner, interstitial), which can't be had
 * here. It shows plain views where the real ads would be and makes no network traffic.
 */
package adnetwork;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class Ads {
    private static final String BANNER = "adnetwork.banner";

    private Ads() {
    }

    /** Asks once for consent to ads; the answer is kept. */
    public static void requestConsent(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("adnetwork", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("consentAsked", false)) {
            new AlertDialog.Builder(activity).setTitle("Ads").setMessage("This app shows ads. Allow personalised ads?")
                    .setPositiveButton("Allow", (d, w) -> prefs.edit().putBoolean("consentAsked", true).putBoolean("personalised", true).apply())
                    .setNegativeButton("Don't allow", (d, w) -> prefs.edit().putBoolean("consentAsked", true).apply())
                    .show();
        }
    }

    private static TextView label(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.rgb(255, 236, 179));
        view.setTextColor(Color.BLACK);
        view.setMinHeight(Math.round(50 * activity.getResources().getDisplayMetrics().density));
        return view;
    }

    private static ViewGroup screen(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Adds a banner at the end of the screen's layout, once. */
    public static void showBanner(Activity activity) {
        if (screen(activity).findViewWithTag(BANNER) == null) {
            View banner = label(activity, "Ad banner");
            banner.setTag(BANNER);
            screen(activity).addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public static void hideBanner(Activity activity) {
        View banner = screen(activity).findViewWithTag(BANNER);
        if (banner != null) {
            screen(activity).removeView(banner);
        }
    }

    /** Shows a full-screen ad once it has "loaded" (on the next turn of the UI thread); a tap closes it. */
    public static void showInterstitial(Activity activity, Runnable onShown, Runnable onClosed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (activity.isFinishing()) {
                return;
            }
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View ad = label(activity, "Interstitial ad\n\nTap to close");
            ad.setOnClickListener(v -> dialog.dismiss());
            dialog.setContentView(ad);
            dialog.setOnDismissListener(d -> onClosed.run());
            dialog.show();
            onShown.run();
        });
    }
}
