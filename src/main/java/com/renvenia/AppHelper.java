/*
 * Holds the state the screens share, and makes their calls to the app's server, to billing and to
 * ads. The static fields are read and written directly. Billing lives on the one instance from
 * getInstance, which is also the PurchasesUpdatedListener. Purchase state moves one way:
 * restorePurchases first copies the saved "DisableAds" flag into adsRemoved, then billing results
 * reach onPurchasesUpdated, which sets and saves it. showBanner and showInterstitial read
 * adsRemoved on every call. request blocks on the network, so every caller except
 * showRemoteMessage must already be off the UI thread.
 */
package com.renvenia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.IOUtils;

import adnetwork.Ads;

/**
 * State the screens share (download folder, lessons host, database, pending downloads, whether
 * ads are removed) and the helpers they call: the maker's server (version check, message,
 * translation), billing, ads, saved orientation and playback formatting.
 */
public class AppHelper implements PurchasesUpdatedListener {
    /** Download folder for lesson audio, ending with "/". */
    public static String audioPath;
    /** Base address of the lessons host. */
    public static String lessonsHost;
    /**
     * True once the ad-removal purchase is known, either from the saved flag or from billing.
     * Nothing in this class ever sets it back to false.
     */
    public static boolean adsRemoved;
    /**
     * Downloads still pending. LessonAdapter adds a task before starting it, and each task removes
     * itself through a post to the main looper, so the shown code changes this list only on the
     * main thread.
     */
    public static ArrayList<BackgroundTask> downloadTasks = new ArrayList<>();
    public static SQLiteDatabase database;

    /**
     * The last answer to the "removeads" price query, from restorePurchases or connectBilling. It
     * is null until an answer arrives, and may be empty when billing knows no such product.
     */
    public List<SkuDetails> skuDetails;

    private static final String PREFS = "MyLessonsFile";
    private static final String REMOVE_ADS = "removeads";
    /**
     * Kept index-matched with LANGUAGE_NAMES: the code at index i is the language named at index
     * i. A new language must go into both arrays at the same index.
     */
    private static final String[] LANGUAGE_CODES = {"en", "vi", "fr", "de", "es", "it", "pt", "ru", "ja", "ko", "zh", "ar", "hi", "th", "tr", "id"};
    private static final String[] LANGUAGE_NAMES = {"English", "Vietnamese", "French", "German", "Spanish", "Italian", "Portuguese", "Russian", "Japanese", "Korean", "Chinese", "Arabic", "Hindi", "Thai", "Turkish", "Indonesian"};

    /**
     * Created on first use by getInstance. The tests reset it by reflection under this exact field
     * name.
     */
    private static AppHelper instance;
    /**
     * Built once by billing(). querySkuDetails and the purchase callbacks use it directly, which
     * only works after whenConnected has called billing().
     */
    private BillingClient billingClient;
    /**
     * The application context, captured when the client is built. onPurchasesUpdated writes the
     * preferences through it, because a billing callback carries no activity.
     */
    private Context appContext;

    /** Told when an interstitial shows and when it is closed. */
    public interface InterstitialListener {
        void onClose();

        void onDisplay();
    }

    /**
     * Synchronized, so that two threads calling it first cannot each build their own instance and
     * end up with separate billing clients.
     */
    public static synchronized AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    /**
     * Every setting in this class shares the "MyLessonsFile" file with the per-lesson keys the
     * list writes. Keys such as AppsHost, ValidData, DisableAds and ScreenOrientation must not
     * clash with those. A mode of 0 is MODE_PRIVATE.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, 0);
    }

    /** The maker's server: "AppsHost" in the preferences points it elsewhere. */
    private static String appsHost(Context context) {
        // Read on every call, so a changed "AppsHost" takes effect on the next request. AppTest
        // points it at its local server this way.
        return prefs(context).getString("AppsHost", "https://apps.example");
    }

    /** GETs url, or POSTs the form body when there is one, and returns the answer's text. */
    private static String request(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten seconds to connect and twenty per read keep a silent server from blocking the caller
        // forever. A timeout reaches the caller as an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            if (form != null) {
                // doOutput makes the connection send a POST. With form null it stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // For 4xx and 5xx statuses getInputStream throws an IOException, so a server error
            // reaches the caller as an exception, not as error text.
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } finally {
            // Runs whether the read succeeds or throws, releasing the connection either way.
            connection.disconnect();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network, as the offline test sets, counts as no connection.
        return info != null && info.isConnected();
    }

    /**
     * Asks the maker's server which versions may run. Saves "ValidData" when this one is among
     * them; false when it is not or the answer can't be had.
     */
    public boolean isVersionValid(Activity activity) {
        try {
            // versionName is compared as plain text, for example "1.7.1", with the entries in the
            // answer.
            String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            String answer = request(appsHost(activity) + "/versions?package=" + activity.getPackageName(), null);
            // The answer is split on commas or newlines, with whitespace around them dropped.
            // "1.7.0, 1.7.1\n1.8" gives [1.7.0, 1.7.1, 1.8]. Matches are exact, so an entry "1.7"
            // does not accept "1.7.1".
            if (Arrays.asList(answer.trim().split("\\s*[,\\n]\\s*")).contains(version)) {
                // Only a pass is saved. A failed check leaves any earlier "ValidData" in place.
                prefs(activity).edit().putBoolean("ValidData", true).apply();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /** Fetches the maker's message off the UI thread and shows it when there is one. */
    public void showRemoteMessage(Activity activity) {
        // The address is built on the calling thread; only the request itself runs on the new
        // thread.
        String url = appsHost(activity) + "/message?package=" + activity.getPackageName();
        new Thread(() -> {
            try {
                // An answer that is blank or only whitespace means there is no message to show.
                String message = request(url, null).trim();
                if (!message.isEmpty()) {
                    // The dialog must be built on the UI thread. The activity may have started
                    // finishing before the answer came back, so the check stops a dialog being
                    // shown for a closing screen.
                    activity.runOnUiThread(() -> {
                        if (!activity.isFinishing()) {
                            new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Ok", null).show();
                        }
                    });
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }).start();
    }

    /** Translates text into the language code; "" when the service can't answer. */
    public String translate(Activity activity, String text, String code) {
        try {
            // Both fields are form-encoded as UTF-8, and the answer comes back untrimmed. request
            // blocks, so callers must be off the UI thread.
            return request(appsHost(activity) + "/translate", "to=" + URLEncoder.encode(code, "UTF-8")
                    + "&text=" + URLEncoder.encode(text, "UTF-8"));
        } catch (IOException ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /** The language codes, or their names at the same indexes. */
    public List<String> getLanguages(boolean codes) {
        // A fresh list on every call, so callers can change it without touching the arrays.
        return new ArrayList<>(Arrays.asList(codes ? LANGUAGE_CODES : LANGUAGE_NAMES));
    }

    public void requestConsent(Activity activity) {
        Ads.requestConsent(activity);
    }

    public void showBanner(Activity activity) {
        // Once ads are removed the banner is hidden rather than just not shown, so a banner shown
        // before the purchase goes away on the next call.
        if (adsRemoved) {
            Ads.hideBanner(activity);
        } else {
            Ads.showBanner(activity);
        }
    }

    public void showInterstitial(Activity activity, InterstitialListener listener) {
        // With ads removed, neither listener method is ever called, so a caller must not wait for
        // onClose before resuming its work.
        if (!adsRemoved) {
            Ads.showInterstitial(activity, listener::onDisplay, listener::onClose);
        }
    }

    public static int getSavedOrientation(Context context) {
        // Falls back to following the sensor when no orientation has been saved.
        return prefs(context).getInt("ScreenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void saveScreenOrientation(Context context, int orientation) {
        prefs(context).edit().putInt("ScreenOrientation", orientation).apply();
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(long millis) {
        // Negative input counts as 0, and whole seconds are truncated: 999 ms gives "0:00", and
        // 65000 ms is 65 s, which gives "1:05".
        long seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600) {
            // 3661000 ms is 3661 s: 1 h, 1 min and 1 s, so "1:01:01". Locale.ENGLISH keeps plain
            // ASCII digits whatever the device language.
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** position as a percentage (0 to 100) of duration; 0 while the duration is unknown. */
    public static int percentOfTime(long position, long duration) {
        // A zero or negative duration, such as ExoPlayer's C.TIME_UNSET while the length is
        // unknown, gives 0 instead of being divided by.
        if (duration <= 0) {
            return 0;
        }
        // Multiplies before dividing so integer division keeps precision, then clamps the result.
        // 500 of 1000 is 50, and 1200 of 1000 would be 120, so it becomes 100.
        return (int) Math.max(0, Math.min(100, position * 100 / duration));
    }

    /** The share of total that percent stands for. */
    public static int scaleByPercent(int percent, int total) {
        // The long cast stops percent × total overflowing an int, and a negative total counts as
        // 0. 50 percent of 1000 gives 500.
        return (int) ((long) percent * Math.max(0, total) / 100);
    }

    /** name appended to the base address as one more path segment. */
    public static String resolveUrl(String base, String name) {
        // name becomes exactly one path segment after base: a base ending in "/Data/Pack/" plus
        // "101.wav" gives ".../Data/Pack/101.wav".
        return Uri.withAppendedPath(Uri.parse(base), name).toString();
    }

    /** The lesson's HTML as plain text: one line for each line the lesson screen shows. */
    public static String htmlToText(String html) {
        // fromHtml ignores raw newlines, so each one is turned into <br>. Each pair of newlines is
        // first cut to one, so a blank line between sections adds no empty line. Trimming first
        // stops a trailing newline from becoming an empty last line.
        return Html.fromHtml(html.trim().replaceAll("\n\n", "\n").replaceAll("\n", "<br>")).toString().trim();
    }

    private BillingClient billing(Context context) {
        if (billingClient == null) {
            appContext = context.getApplicationContext();
            // The client is built on the application context, so it holds no screen, and it sends
            // every purchase update to this instance. The billing library requires
            // enablePendingPurchases before build.
            billingClient = BillingClient.newBuilder(appContext).setListener(this).enablePendingPurchases().build();
        }
        return billingClient;
    }

    /** Connects to billing and runs ready; on failure tells the user when tellUser is set. */
    private void whenConnected(Activity activity, boolean tellUser, Runnable ready) {
        // Called before every billing action, so each action starts a new connection attempt.
        billing(activity).startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ready.run();
                } else if (tellUser) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Purchases are not available now: "
                            + result.getDebugMessage(), Toast.LENGTH_LONG).show());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void querySkuDetails(SkuDetailsResponseListener listener) {
        // Asks only for the in-app product "removeads". The listener may get a null or empty list
        // when billing does not know it.
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                .setSkusList(Collections.singletonList(REMOVE_ADS)).build(), listener);
    }

    /** Takes the saved purchase, then asks billing for purchases made and for the price. */
    public void restorePurchases(Activity activity) {
        // The saved flag is applied at once, before any billing call, so ads stay off even when
        // billing cannot be reached.
        adsRemoved = prefs(activity).getBoolean("DisableAds", false);
        whenConnected(activity, false, () -> {
            // Purchases the account already owns go through the same path as new ones. An earlier
            // purchase therefore sets adsRemoved and the saved flag again, and gets acknowledged
            // if that is still needed.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this::onPurchasesUpdated);
            // Caches the price details without checking the result code.
            querySkuDetails((result, details) -> skuDetails = details);
        });
    }

    /** Starts the purchase flow for "removeads". */
    public void connectBilling(Activity activity) {
        // Queries the details again instead of reusing skuDetails, then starts the flow for the
        // first entry. With no details, nothing happens.
        whenConnected(activity, true, () -> querySkuDetails((result, details) -> {
            skuDetails = details;
            if (details != null && !details.isEmpty()) {
                billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
            }
        }));
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A cancelled or failed flow arrives with another response code and changes nothing.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // A pending purchase is skipped until a later update reports it as PURCHASED.
            if (purchase.getSkus().contains(REMOVE_ADS) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                adsRemoved = true;
                // Saved so that on the next start restorePurchases can turn ads off before billing
                // answers.
                prefs(appContext).edit().putBoolean("DisableAds", true).apply();
                // The Play Billing library refunds purchases not acknowledged within three days.
                // The result is ignored here, so an acknowledgement that fails is tried again on
                // the next update or restore.
                if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(), ack -> { });
                }
            }
        }
    }
}
