/*
 * Settings screen shown as a ListView of SettingItem rows, built once in onCreate. A row whose
 * iconRes is 0 acts as a separator: shorter, not clickable and without text. The orientation row
 * shows a segmented control that saves the chosen orientation through AppHelper and applies it at
 * once. Clicks are dispatched by the row's icon resource to clearing the audio folder, rating,
 * sharing, more apps, buying ad removal and email support. onResume turns the remove-ads value
 * into a check mark once ads are marked removed.
 */
package com.renvenia.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.SkuDetails;
import com.renvenia.AppHelper;
import com.renvenia.R;
import com.renvenia.TouchFeedbackListener;
import com.renvenia.segmented.SegmentedRadioGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SettingActivity extends AppCompatActivity {
    /**
     * Holds this activity so the anonymous click listener can pass it to connectBilling.
     */
    Activity activity;
    /**
     * Row order is fixed; index 1 (Storage used) and index 3 (Remove Ads) are read by position in
     * clearDataConfirmed and onResume, so reordering rows means updating those indices.
     */
    ArrayList<SettingItem> items = new ArrayList<>();
    SettingsAdapter adapter;

    ListView listView;
    ImageButton backButton;

    /**
     * iconRes doubles as the row's identity for click handling, with 0 meaning separator; value is
     * the right-hand text and is changed in place later.
     */
    public class SettingItem {
        public int iconRes;
        public String title;
        public String value;

        public SettingItem(int iconRes, String title, String value) {
            this.iconRes = iconRes;
            this.title = title;
            this.value = value;
        }
    }

    private class SettingsAdapter extends ArrayAdapter<SettingItem> {
        private List<SettingItem> items;
        private int layoutResId;
        private Context context;

        public SettingsAdapter(Context context, int layoutResourceId, List<SettingItem> objects) {
            super(context, layoutResourceId, objects);
            items = objects;
            layoutResId = layoutResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and each view's state is then set explicitly, so
            // nothing carries over between positions.
            View row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
            SettingItem setting = items.get(position);
            ImageView settingIcon = row.findViewById(R.id.icon);
            TextView settingName = row.findViewById(R.id.name);
            TextView settingValue = row.findViewById(R.id.valueText);
            SegmentedRadioGroup settingOrientation = row.findViewById(R.id.segmentedOrientation);

            settingIcon.setVisibility(View.VISIBLE);
            settingName.setVisibility(View.VISIBLE);
            settingValue.setVisibility(View.VISIBLE);

            // Separator rows get a short height, the group background and all three views hidden.
            if (setting.iconRes == 0) {
                ViewGroup.LayoutParams lp = row.getLayoutParams();
                lp.height = 40; // in pixels
                row.setLayoutParams(lp);
                row.setBackgroundResource(R.drawable.colorGroupsListBg);

                settingIcon.setVisibility(View.GONE);
                settingName.setVisibility(View.GONE);
                settingValue.setVisibility(View.GONE);
            } else {
                settingIcon.setImageResource(setting.iconRes);
                settingName.setText(setting.title);
                settingValue.setText(setting.value);
            }

            // Hidden but still taking space on every row except the orientation one.
            settingOrientation.setVisibility(View.INVISIBLE);

            if (setting.iconRes == R.drawable.ic_setting_screen_orientation) {
                int savedOrientation = AppHelper.getSavedOrientation(SettingActivity.this);

                // Sensor landscape and sensor portrait map to their buttons; any other saved
                // value, sensor included, selects the sensor button.
                switch (savedOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        settingOrientation.check(R.id.radioLandscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        settingOrientation.check(R.id.radioPortrait);
                        break;
                    default:
                        settingOrientation.check(R.id.radioPortraitSensor);
                        break;
                }

                settingOrientation.setVisibility(View.VISIBLE);
                // The listener is attached after check(), so showing the saved choice does not
                // save it again.
                settingOrientation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.radioLandscape) {
                            AppHelper.saveScreenOrientation(SettingActivity.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else if (checkedId == R.id.radioPortrait) {
                            AppHelper.saveScreenOrientation(SettingActivity.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else if (checkedId == R.id.radioPortraitSensor) {
                            AppHelper.saveScreenOrientation(SettingActivity.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }

                        // Applied right away so the screen rotates without leaving settings.
                        setRequestedOrientation(AppHelper.getSavedOrientation(SettingActivity.this));
                    }
                });
            }
            return row;
        }

        @Override
        public boolean isEnabled(int position) {
            return (items.get(position).iconRes != 0);
        }
    }

    private void initViews() {
        listView = findViewById(R.id.listviewid);
        backButton = findViewById(R.id.backButton);

        backButton.setOnTouchListener(new TouchFeedbackListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setRequestedOrientation(AppHelper.getSavedOrientation(this));

        activity = this;

        initViews();

        SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
        // The literal is shown until a price is known; a "removeads" price from the billing
        // details is written to preferences, so later launches show it even when skuDetails is
        // null.
        String removeAdsPrice = prefs.getString("removeads", "$4.5");

        if (AppHelper.adsRemoved == false) {
            if (AppHelper.getInstance().skuDetails != null) {
                for (SkuDetails skuDetails : AppHelper.getInstance().skuDetails) {
                    String sku = skuDetails.getSku();
                    String price = skuDetails.getPrice();
                    if (sku.equals("removeads")) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putString("removeads", price);
                        edit.apply();
                        removeAdsPrice = price;
                    }
                }
            }
        }

        // A missing folder counts as 0 bytes; byteCountToDisplaySize rounds down to whole units,
        // e.g. 1,500,000 bytes shows "1 MB".
        File dirAudio = new File(AppHelper.audioPath);
        long size = 0;

        if (dirAudio.exists()) {
            size = FileUtils.sizeOfDirectory(dirAudio);
        }

        String audioSize = FileUtils.byteCountToDisplaySize(size);

        items.add(new SettingItem(R.drawable.ic_setting_screen_orientation, "Screen orientation", ""));
        items.add(new SettingItem(R.drawable.ic_setting_size, "Storage used", audioSize));
        items.add(new SettingItem(0, "", ""));
        // The check mark replaces the price once ads are removed; onResume tests for the same
        // character.
        if (AppHelper.adsRemoved == true) {
            items.add(new SettingItem(R.drawable.ic_setting_removeads, "Remove Ads", "\u2714"));
        } else {
            items.add(new SettingItem(R.drawable.ic_setting_removeads, "Remove Ads", removeAdsPrice));
        }
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.ic_setting_rating, "Rate/review app", ""));
        items.add(new SettingItem(R.drawable.ic_setting_share, "Share app", ""));
        items.add(new SettingItem(R.drawable.ic_setting_moreapp, "More apps ...", ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.ic_setting_emailsupport, "Email support", ""));
        items.add(new SettingItem(R.drawable.ic_setting_version, "Version", "1.7.1"));

        adapter = new SettingsAdapter(this, R.layout.item_settings_layout, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                if (items.get(i).iconRes == R.drawable.ic_setting_size) {
                    showClearDataDialog();
                }
                if (items.get(i).iconRes == R.drawable.ic_setting_rating) {
                    try {
                        // The market scheme opens the store app; if no app handles it, the store
                        // web page is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
                if (items.get(i).iconRes == R.drawable.ic_setting_share) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(sharingIntent, "Share..."));
                }
                if (items.get(i).iconRes == R.drawable.ic_setting_moreapp) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/get_moreapp.php?package=" + getPackageName())));
                }
                if (items.get(i).iconRes == R.drawable.ic_setting_removeads) {
                    // Billing is started only while ads are still shown, so tapping the checked
                    // row does nothing.
                    if (AppHelper.adsRemoved == false) {
                        AppHelper.getInstance().connectBilling(activity);
                    }
                }
                if (items.get(i).iconRes == R.drawable.ic_setting_emailsupport) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@app.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                }
            }
        });
    }

    /**
     * cleanDirectory removes the contents but keeps the folder; a failure is only logged, and the
     * size is then recomputed either way.
     */
    private void clearDataConfirmed(DialogInterface dialog, int which) {
        final File dirAudio = new File(AppHelper.audioPath);

        try {
            FileUtils.cleanDirectory(dirAudio);
        } catch (Exception ex) {
            Log.e("cleanDirectory", ex.getMessage());
            ex.printStackTrace();
        }

        long size = 0;

        if (dirAudio.exists()) {
            size = FileUtils.sizeOfDirectory(dirAudio);
        }

        String audioSize = FileUtils.byteCountToDisplaySize(size);

        // Position 1 must remain the storage row for this update to land on it.
        items.get(1).value = audioSize;  // item Storage used

        adapter.notifyDataSetChanged();
    }

    /**
     * Yes clears the audio folder; No just dismisses the dialog.
     */
    public void showClearDataDialog() {
        final AlertDialog alert = new AlertDialog.Builder(this).create();

        alert.setMessage("Do you want delete all data?");
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", (dialog, which) -> clearDataConfirmed(dialog, which));
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (dialog, which) -> alert.dismiss());

        alert.show();
    }

    /**
     * Takes a View so it fits a layout click handler.
     */
    public void finish(View v) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A purchase may finish while this screen is in the background; the value comparison
        // avoids a refresh when the check mark is already shown.
        if (AppHelper.adsRemoved == true && !items.get(3).value.equalsIgnoreCase("\u2714")) {
            items.get(3).value = "\u2714";
            adapter.notifyDataSetChanged();
        }
    }
}
