/*
 * Shows one lesson: its audio plays through ExoPlayer and its text is rendered as HTML in a
 * WebView, with controls for speed, repeat, auto-next, seeking, translation and a lesson list.
 * onCreate reads the lesson fields and the ordered id list from the launching Intent, then starts
 * a worker thread that runs loadLesson. loadLesson records progress in SharedPreferences, can
 * re-read the row from the SQLCipher table tblDetail by currentId, and chooses between a local
 * audio file and a streamed URL. It then posts playback and HTML rendering to the UI thread.
 * Previous, next, list selection and auto-next at track end all change currentId first and then
 * run loadLesson again on a new thread behind a progress dialog. The lesson fields are written on
 * worker threads and read on the UI thread, and the database and audio folder live in static
 * AppHelper fields.
 */
package com.renvenia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.R;
import com.renvenia.RecyclerItemClickListener;
import com.renvenia.DividerDecoration;
import com.renvenia.SpacingDecoration;
import com.renvenia.TouchFeedbackListener;
import com.renvenia.AppHelper;
import com.renvenia.LessonItem;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import common.LessonAdapter;
import common.DatabaseBuilder;

/**
 * Acts as its own Player.Listener: playMedia registers it on the player, so
 * onPlaybackStateChanged, onPlayerError and onPositionDiscontinuity receive that player's events.
 */
public class DetailActivity extends AppCompatActivity implements Player.Listener {

    /**
     * Built lazily by the first playMedia call, then released and set to null in onDestroy. Every
     * control checks for null because a button can be pressed before the first track loads.
     */
    private SimpleExoPlayer player;
    /**
     * Pushed to the player's repeat mode when toggled, and applied again each time playMedia
     * starts a track.
     */
    boolean repeatEnabled = false;
    /**
     * Loaded from the "AutoNext" preference in initViews, with true as the default; it is read
     * when a track reaches its end.
     */
    boolean autoNextEnabled = false;
    /**
     * Created while the activity is constructed, which binds it to the main looper, so
     * progressRunnable always runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Start as Intent extras and are overwritten by loadLesson whenever it reloads from the
     * database, which happens on a worker thread.
     */
    private String title, content, audioSrc;
    private String currentId, packName, lessonKey;
    /**
     * Ordered lesson ids from the "ArrayID" extra. Previous and next step through it using the
     * index of currentId, and the list dialog queries exactly these ids.
     */
    private ArrayList<String> idList;

    /**
     * Static, so the flag is shared by every instance of this screen. It is set in onPause and
     * cleared in onResume, and playMedia skips the interstitial while it is set.
     */
    private static boolean paused;
    private ImageButton backButton;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton repeatButton;
    private ImageButton slowerButton;
    private ImageButton fasterButton;
    private ImageButton translateButton;
    private ImageButton autoNextButton;

    private Button listButton;
    private WebView webView;
    private TextView positionText;
    private TextView speedText;

    private SeekBar seekBar;

    private Context context;
    /**
     * A single reference reused by every lesson load and by TranslateTask; showing a new dialog
     * replaces the reference held here.
     */
    private Dialog progressDialog;

    /**
     * Together with the next two fields, written to the saved-instance Bundle and read back in
     * onCreate; resetPlaybackState supplies the values for a fresh start.
     */
    private boolean autoPlay = false;
    private int windowIndex = 0;
    private long position = 0;
    /**
     * Incremented once per playMedia call. Even counts trigger an interstitial: the first track
     * gives 1 and shows no ad, the second gives 2 and shows one.
     */
    private int switchCount = 0;
    /**
     * Restored from the "AudioSpeed" preference and changed in steps of 0.1 by the speed buttons.
     */
    private float playbackSpeed = 1f;

    /**
     * Kept so TranslateTask can pass an Activity to dialogs and to the translate call.
     */
    private Activity activity = DetailActivity.this;

    /* Refreshes the position text and seek bar every 500 ms while a player exists */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // When the player is null the runnable does not post itself again, so the refresh loop
            // ends once the player is released.
            if (player != null) {

                long durationMs = player.getDuration();
                long positionMs = player.getCurrentPosition();

                positionText.setText(AppHelper.formatDuration(positionMs));

                // The seek bar's maximum is set to 100 in playMedia, so its progress is a
                // percentage of the track's duration.
                int pos = AppHelper.percentOfTime(positionMs, durationMs);
                seekBar.setProgress(pos);

                // At 100 percent the bar jumps back to 0. The play icon is shown only when repeat
                // is off, because with repeat on the track starts again.
                if (pos == 100) {
                    seekBar.setProgress(0);
                    if (player.getRepeatMode() == Player.REPEAT_MODE_OFF) {
                        playPauseButton.setImageResource(R.drawable.ic_play);
                    }
                }
                // The runnable posts itself again even while playback is paused, so the display
                // keeps refreshing.
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Pauses playback before switching text. The button's selected state marks that translated
     * text is showing: the first press starts a TranslateTask, and the second press restores the
     * original text with the title HTML-encoded again.
     */
    private void onTranslateClick(View view) {

        if (player != null) {
            player.setPlayWhenReady(false);
            playPauseButton.setImageResource(R.drawable.ic_play);
        }

        if (!translateButton.isSelected()) {
            translateButton.setSelected(true);
            new TranslateTask().execute();
        }
        else {
            translateButton.setSelected(false);
            showLessonHtml(TextUtils.htmlEncode(title), content);
        }
    }

    /**
     * The dialog passes the tapped row index. The player is stopped, currentId takes the chosen
     * id, and the lesson loads on a worker thread. The dialog is dismissed even when an exception
     * is caught.
     */
    private void onLessonSelected(ArrayList<LessonItem> lessonList, AlertDialog alertDialog, View view, int position) {
        try {
            if (player != null) {
                player.stop();
            }

            currentId = lessonList.get(position).getId();
            progressDialog = ProgressDialog.show(DetailActivity.this, "Loading data", "Please wait...");
            new Thread(() -> loadCurrentLesson()).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
        alertDialog.dismiss();
    }

    /**
     * Restores the static audio folder and ad flag after the activity is recreated. The SQLCipher
     * native libraries are loaded before the database is first built, and this happens only once
     * per process while AppHelper.database stays null.
     */
    public void initDataAndDatabase(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            AppHelper.audioPath = savedInstanceState.getString("AUDIO_PATH");
            AppHelper.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
        }

        if (AppHelper.database == null) {
            SQLiteDatabase.loadLibs(this);
            AppHelper.database = DatabaseBuilder.create(this, "Data.db").build();
        }
    }

    /**
     * Lowers the speed by 0.1 only while it is above 0.3 and a player exists. The formatted label
     * is rounded to one decimal, so 1.0 becomes "0.9x". The value is stored under "AudioSpeed" so
     * initViews restores it on the next launch.
     */
    private void slowDown(SharedPreferences prefs, View view) {

        if (player != null) {
            if (playbackSpeed > 0.3f) {
                playbackSpeed -= 0.1f;
                player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));

                String speedTxt = String.format(Locale.ENGLISH, "%.1f", playbackSpeed) + "x";

                speedText.setText(speedTxt);
                prefs.edit().putFloat("AudioSpeed", playbackSpeed).apply();
            }
        }
    }

    /**
     * The mirror of slowDown: it raises the speed by 0.1 while it is below 2, so ten presses from
     * 1.0 reach about 2.0x, and it stores the result the same way.
     */
    private void speedUp(SharedPreferences prefs, View view) {

        if (player != null) {
            if (playbackSpeed < 2f) {

                playbackSpeed += 0.1f;
                player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));

                String speedTxt = String.format(Locale.ENGLISH, "%.1f", playbackSpeed) + "x";
                speedText.setText(speedTxt);
                prefs.edit().putFloat("AudioSpeed", playbackSpeed).apply();
            }
        }
    }

    private void onPreviousClick(View view) {

        playPreviousLesson();
    }

    private void onNextClick(View view) {

        playNextLesson();
    }

    /**
     * When no player exists yet, only the flag and button change; playMedia applies the flag once
     * a track starts.
     */
    private void toggleRepeat(View view) {
        repeatEnabled = !repeatEnabled;

        if (repeatEnabled) {
            repeatButton.setSelected(true);
            if (player != null) {
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            }
        }
        else {
            repeatButton.setSelected(false);
            if (player != null) {
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
            }
        }
    }

    /**
     * The stored "AutoNext" value is taken from the button's selected state, which has just been
     * set to match the flag.
     */
    private void toggleAutoNext(SharedPreferences prefs, View view) {

        autoNextEnabled = !autoNextEnabled;

        if (autoNextEnabled) {
            autoNextButton.setSelected(true);
        } else {
            autoNextButton.setSelected(false);
        }
        prefs.edit().putBoolean("AutoNext", autoNextButton.isSelected()).apply();
    }

    private void onListClick(View view) {

        showLessonListDialog();
    }

    /**
     * Switches playWhenReady according to isPlaying and keeps the icon in step with it.
     */
    private void onPlayPauseClick(View view) {

        if (player != null) {

            if (player.isPlaying()) {

                player.setPlayWhenReady(false);
                playPauseButton.setImageResource(R.drawable.ic_play);
            } else {
                player.setPlayWhenReady(true);
                playPauseButton.setImageResource(R.drawable.ic_pause);
            }
        }
    }

    private void onBackClick(View view) {

        onBackPressed();
    }

    /**
     * Pauses only after the superclass handles the back press; the player itself is released later
     * in onDestroy.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        pausePlayback();
    }

    private void loadHtml(String html) {
        // Loads the markup with no base URL and "about:blank" as the history URL.
        webView.loadDataWithBaseURL(null,
                html, "text/html", "utf-8", "about:blank");
    }

    /**
     * The callers have already changed currentId, so this and the other reload wrappers re-read
     * the row from the database.
     */
    private void loadNextLesson() {
        loadLesson(true);
    }

    private void loadCurrentLesson() {
        loadLesson(true);
    }

    /**
     * Uses false because the Intent has already filled title, content and audioSrc.
     */
    private void loadLessonFromIntent() {
        loadLesson(false);
    }

    /**
     * Must run on the UI thread, and callers reach it through playMediaOnUiThread. The first call
     * builds the player, registers this listener and sets play-when-ready; later calls only stop
     * the existing player before the new item is set.
     */
    private void playMedia(boolean isLocalFile, String url) {

        try {

            if (player == null) {
                player = new SimpleExoPlayer.Builder(context).build();
                player.addListener(this);
                player.setPlayWhenReady(true);
            } else {
                player.stop();
            }

            Uri mediaUri;

            // A local path becomes a file Uri; any other value is parsed as a URL.
            if (isLocalFile) {
                File audioFile = new File(url);
                mediaUri = Uri.fromFile(audioFile);
            }
            else {
                mediaUri = Uri.parse(url);
            }

            switchCount++;

            /* Show an interstitial on every second track unless the activity has been paused */
            if (switchCount % 2 == 0) {
                if (!paused) {

                    // The interstitial callbacks pause the player while the ad is displayed and
                    // resume it when the ad closes.
                    AppHelper.getInstance().showInterstitial(DetailActivity.this,
                            new AppHelper.InterstitialListener() {
                        @Override
                        public void onClose() {

                            if (player != null) {
                                player.setPlayWhenReady(true);
                            }
                        }

                        @Override
                        public void onDisplay() {

                            if (player != null) {
                                player.setPlayWhenReady(false);
                            }
                        }
                    });
                }
            }

            // Prepares and starts the new item, then reapplies the repeat mode and speed so every
            // track respects the current settings.
            MediaItem mediaItem = MediaItem.fromUri(mediaUri);
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();

            if (repeatEnabled) {
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
            } else {
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
            }

            player.setPlaybackParameters(new PlaybackParameters(playbackSpeed));
            playPauseButton.setImageResource(R.drawable.ic_pause);

            // Setting the maximum to 100 makes the bar's progress a percentage; the refresh
            // runnable and the seek listener both depend on that scale.
            seekBar.setProgress(0);
            seekBar.setMax(100);

            startProgressUpdates();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void loadPreviousLesson() {
        loadLesson(true);
    }

    /**
     * Runs after each lesson load so a newly loaded lesson starts untranslated, and the list
     * button's caption shows the current title.
     */
    private void resetTranslateButton() {
        translateButton.setSelected(false);
        listButton.setText(title);
    }

    /**
     * Must run after setContentView because it looks up views in the inflated layout. Preferences
     * come from the "MyLessonsFile" store, which TranslateTask and loadLesson also use.
     */
    private void initViews() {

        context = DetailActivity.this;

        backButton = findViewById(R.id.button_back);
        playPauseButton = findViewById(R.id.playpause);
        slowerButton = findViewById(R.id.speed_slower);
        fasterButton = findViewById(R.id.speed_faster);
        translateButton = findViewById(R.id.translate);
        autoNextButton = findViewById(R.id.button_auto_next);
        repeatButton = findViewById(R.id.repeat);
        nextButton = findViewById(R.id.next);
        prevButton = findViewById(R.id.back);
        listButton = findViewById(R.id.caption);
        positionText = findViewById(R.id.time);
        speedText = findViewById(R.id.speed);
        webView = findViewById(R.id.html_webview);
        seekBar = findViewById(R.id.progress_bar);

        backButton.setOnTouchListener(new TouchFeedbackListener());
        playPauseButton.setOnTouchListener(new TouchFeedbackListener());
        slowerButton.setOnTouchListener(new TouchFeedbackListener());
        fasterButton.setOnTouchListener(new TouchFeedbackListener());

        translateButton.setOnTouchListener(new TouchFeedbackListener());
        repeatButton.setOnTouchListener(new TouchFeedbackListener());
        nextButton.setOnTouchListener(new TouchFeedbackListener());
        prevButton.setOnTouchListener(new TouchFeedbackListener());
        listButton.setOnTouchListener(new TouchFeedbackListener());
        listButton.setOnClickListener(this::onListClick);

        SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);

        String lang = prefs.getString("LanguageCode", "en");

        // Translation is disabled and greyed out when the stored language code is "en", which is
        // also the default.
        if ("en".equals(lang)) {
            translateButton.setEnabled(false);
            translateButton.setAlpha(0.5f);
        }

        autoNextEnabled = prefs.getBoolean("AutoNext", true);

        if (autoNextEnabled) {
            autoNextButton.setSelected(true);
        }
        else {
            autoNextButton.setSelected(false);
        }

        // The saved speed is shown in the label here and reaches the player only when playMedia
        // applies it.
        playbackSpeed = prefs.getFloat("AudioSpeed", 1.0f);
        String speedTxt = String.format(Locale.ENGLISH, "%.1f", playbackSpeed) + "x";
        speedText.setText(speedTxt);

        backButton.setOnClickListener(this::onBackClick);
        playPauseButton.setOnClickListener(this::onPlayPauseClick);
        slowerButton.setOnClickListener(view -> slowDown(prefs, view));
        fasterButton.setOnClickListener(view -> speedUp(prefs, view));
        prevButton.setOnClickListener(this::onPreviousClick);
        nextButton.setOnClickListener(this::onNextClick);
        repeatButton.setOnClickListener(this::toggleRepeat);
        autoNextButton.setOnClickListener(view -> toggleAutoNext(prefs, view));

        // Progress updates stop while the thumb is dragged so the runnable cannot move it. On
        // release the percentage is scaled back to milliseconds for seekTo and updates restart,
        // and with no player nothing is sought.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                      boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressRunnable);
                if (player == null) {
                    return;
                }
                int durationMs = (int) player.getDuration();
                int pos = AppHelper.scaleByPercent(seekBar.getProgress(), durationMs);
                player.seekTo(pos);
                startProgressUpdates();
            }
        });
        translateButton.setOnClickListener(this::onTranslateClick);
    }

    /**
     * Called by loadLesson on the UI thread before the lesson HTML is loaded. It enables
     * JavaScript, built-in zoom and a 110 percent text size.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setTextZoom(110);
    }

    /**
     * Guards against a null dialog or one that is no longer showing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void showLongToast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    private void showShortToast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the UI thread and queries the database directly. One "?" placeholder is built per
     * id, so three ids give "ID IN (?, ?, ?)", and the ids are bound as arguments.
     */
    private void showLessonListDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
        View view = DetailActivity.this.getLayoutInflater()
                .inflate(R.layout.lesson_list_dialog, null);
        builder.setView(view);

        TextView titleView = view.findViewById(R.id.text);
        RecyclerView lessonListView = view.findViewById(R.id.recycler_view);

        titleView.setText(packName);

        Cursor sourceCur = AppHelper.database.rawQuery("SELECT * FROM tblDetail WHERE "
                + "ID IN (" + TextUtils.join(", ",
                Collections.nCopies(idList.size(), "?")) + ");", idList.toArray(new String[0]));
        sourceCur.moveToFirst();

        ArrayList<LessonItem> lessonItemList = new ArrayList<>();

        do {

            String sourceID = sourceCur.getString(sourceCur.getColumnIndex("ID"));
            String sourceTitle = sourceCur.getString(sourceCur.getColumnIndex("Title"));
            String sourceContent = sourceCur.getString(sourceCur.getColumnIndex("Content"));
            String sourceContentLong = sourceCur.getString(sourceCur.getColumnIndex("Content"));

            // Builds the preview: HTML is stripped, blank-line pairs are collapsed and the text is
            // trimmed. Text longer than 250 characters is cut to its first 250 characters plus
            // "...".
            String partialContent = Html.fromHtml(sourceContent).toString();
            partialContent = partialContent.replaceAll("\n\n", "\n").trim();

            if (partialContent.length() > 250) {
                partialContent = partialContent.substring(0, 250) + "...";
            }

            String sourceAudio = sourceCur.getString(sourceCur.getColumnIndex("Audio"));
            // Only the last path segment of the stored Audio value is kept, so "x/y/a.mp3" gives
            // "a.mp3", which is resolved against the lessons host folder.
            String resolved = AppHelper.resolveUrl(AppHelper.lessonsHost + "/Data/CrazyEnglish/", sourceAudio.split("/")[sourceAudio.split("/").length - 1]);

            LessonItem item = new LessonItem(sourceID, sourceTitle, partialContent, sourceContentLong, resolved, packName, lessonKey, idList);
            lessonItemList.add(item);
        } while (sourceCur.moveToNext());

        sourceCur.close();

        LessonAdapter lessonAdapter = new LessonAdapter(DetailActivity.this, R.layout.lesson_list_item, lessonItemList);
        lessonListView.setAdapter(lessonAdapter);

        lessonListView.setLayoutManager(new LinearLayoutManager(DetailActivity.this));
        lessonListView.addItemDecoration(new DividerDecoration(DetailActivity.this, LinearLayoutManager.HORIZONTAL));
        lessonListView.addItemDecoration(new SpacingDecoration(2));
        // Scrolls to the position of currentId within idList.
        lessonListView.smoothScrollToPosition(idList.indexOf(currentId));

        AlertDialog alertDialog = builder.create();

        // The tap handler receives the built list and the dialog so it can load the chosen lesson
        // and close the dialog.
        lessonListView.addOnItemTouchListener(new RecyclerItemClickListener(DetailActivity.this,
                (view1, position) -> onLessonSelected(lessonItemList, alertDialog, view1, position)));

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

    }

    /**
     * The title is inserted without escaping, so callers pass either an encoded title or already
     * merged HTML. In the content, double newlines are collapsed and each remaining newline
     * becomes <br>, so "a\n\nb" becomes "a<br>b". Because the load is posted to the UI thread,
     * worker threads can call this.
     */
    private void showLessonHtml(String title, String content) {

        String html = "<html>"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">";
        html += "<body> ";
        html += "<center><b>" + title + "</b></center>";

        html += "<br><br>" + content.trim().replaceAll("\n\n", "\n")
                .replaceAll("\n", "<br>") + "<br><br><br><br><br>";

        html += " </body></html>";

        String finalHtml = html;
        runOnUiThread(() -> loadHtml(finalHtml));
    }

    /**
     * Note the argument order: the URL comes first here, while playMedia takes the local-file flag
     * first.
     */
    private void playMediaOnUiThread(String url, boolean isLocalFile) {
        runOnUiThread(() -> playMedia(isLocalFile, url));
    }

    /**
     * Fresh-start values used when there is no saved Bundle, with ExoPlayer's unset index and time
     * constants.
     */
    private void resetPlaybackState() {

        autoPlay = true;
        windowIndex = C.INDEX_UNSET;
        position = C.TIME_UNSET;

    }

    /**
     * Setting the field to null makes the controls' null checks skip the player and stops the
     * refresh loop at its next tick.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void showLongToastOnUiThread(String text) {
        runOnUiThread(() -> showLongToast(text));
    }

    private void showShortToastOnUiThread(String text) {
        runOnUiThread(() -> showShortToast(text));
    }

    /**
     * The order matters here. The layout comes before initViews, the database is ready before the
     * worker queries it, and the Intent fields are read before the thread starts. The progress
     * dialog shown here is dismissed at the end of loadLesson.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        initDataAndDatabase(savedInstanceState);
        setRequestedOrientation(AppHelper.getSavedOrientation(this));

        AppHelper.getInstance().showBanner(DetailActivity.this);

        initViews();

        if (savedInstanceState != null) {
            autoPlay = savedInstanceState.getBoolean("auto_play");
            windowIndex = savedInstanceState.getInt("window");
            position = savedInstanceState.getLong("position");
        } else {
            resetPlaybackState();
        }

        Intent intent = getIntent();
        title = intent.getStringExtra("Title");
        content = intent.getStringExtra("Content");
        audioSrc = intent.getStringExtra("AudioSrc");
        currentId = intent.getStringExtra("ID");
        packName = intent.getStringExtra("PackName");
        lessonKey = intent.getStringExtra("KeyStore");
        idList = intent.getStringArrayListExtra("ArrayID");

        progressDialog = ProgressDialog.show(DetailActivity.this, "Loading data", "Please wait...");

        new Thread(() -> loadLessonFromIntent()).start();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {

        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (paused) {
            paused = false;
        }

        super.onResume();
    }

    /**
     * savePlaybackState first copies the live player's values into the fields, so the Bundle holds
     * the current position rather than older values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("AUDIO_PATH", AppHelper.audioPath);
        outState.putBoolean("DisableAds", AppHelper.adsRemoved);

        savePlaybackState();

        outState.putBoolean("auto_play", autoPlay);
        outState.putInt("window", windowIndex);
        outState.putLong("position", position);
    }

    /**
     * Translates the title and text with a single translate call by joining them with " ===== ".
     * For example, title "Hi" and text "a\nb" are sent as "Hi ===== a\nb", and the result is split
     * back on the same marker.
     */
    private class TranslateTask extends AsyncTask<Void, Void, Void> {

        String translatedContent = "";
        String translatedTitle = "";
        String sourceText = "";

        @Override
        protected Void doInBackground(Void... params) {

            // Translation works on plain text converted from the lesson HTML, and onPostExecute
            // compares line counts against this text.
            sourceText = AppHelper.htmlToText(content);

            SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
            String code = prefs.getString("LanguageCode", "en");

            String combinedText = title + " ===== " + sourceText;

            String[] blocks = AppHelper.getInstance().translate(activity,
                    combinedText, code).trim().split(" ===== ");

            // When the marker is lost, translatedContent stays empty. onPostExecute then reports an
            // error whenever the source has more than one line.
            if (blocks.length < 2) {
                return null;
            }

            translatedTitle = blocks[0].trim();
            translatedContent = blocks[1].trim();
            return null;
        }

        /**
         * Pairs source and translated lines by index and HTML-encodes both. The heading lines "I.
         * EXAMPLES:" and "II. DIALOGUES:" get no translation, source lines beyond the end of the
         * translation appear alone, and extra translated lines are dropped. For example, "a\nb"
         * with "x" gives "a<BR>", then "(x)" in grey italics, then "<BR>b<BR>".
         */
        String mergeWithTranslation(String lines, String translated) {

            String[] blocks = lines.split("\n");
            String[] translatedLines = translated.split("\n");
            String mergeText = "";

            for (int i = 0; i < blocks.length; i++) {

                String line = TextUtils.htmlEncode(blocks[i]);

                if (translatedLines.length > i) {
                    String trans = TextUtils.htmlEncode(translatedLines[i]);

                    if (line.contains("I. EXAMPLES:") || line.contains("II. DIALOGUES:")) {
                        mergeText += line + "<BR>";
                    } else {
                        mergeText += line + "<BR>" + "<font color='#696969'><i>("
                                + trans + ")</i></font>" + "<BR>";
                    }
                } else {
                    mergeText += line + "<BR>";
                }
            }
            return mergeText;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and replaces the shared progressDialog
            // reference.
            progressDialog = ProgressDialog.show(activity, "Translating data", "Please wait...");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void result) {

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (sourceText.split("\n").length > translatedContent.split("\n").length) {
                /* Fewer translated lines than source lines means the translation failed */
                translateButton.setSelected(false);
                showLongToastOnUiThread("Translation errors! Please check your connection and try again.");
                return;
            }

            // The title is merged as well, so its translation appears under it. The result is
            // already HTML, so it goes to showLessonHtml without further encoding.
            String mergedContent = mergeWithTranslation(sourceText, translatedContent);
            String mergedTitle = mergeWithTranslation(title, translatedTitle);

            showLessonHtml(mergedTitle, mergedContent);
        }
    }

    /**
     * Returns at the first lesson, and also when currentId is absent, because indexOf then gives
     * -1. With ids [a, b, c] and current b, a is loaded.
     */
    public void playPreviousLesson() {
        if (idList.indexOf(currentId) <= 0)
            return;

        if (player != null) {
            player.stop();
        }

        currentId = idList.get(idList.indexOf(currentId) - 1);

        progressDialog = ProgressDialog.show(DetailActivity.this, "Loading data", "Please wait...");
        new Thread(() -> loadPreviousLesson()).start();
    }

    /**
     * Returns at the last index. If currentId is absent, indexOf gives -1, so the lesson at index
     * 0 is loaded.
     */
    public void playNextLesson() {
        if (idList.indexOf(currentId) >= (idList.size() - 1))
            return;

        if (player != null) {
            player.stop();
        }

        currentId = idList.get(idList.indexOf(currentId) + 1);

        progressDialog = ProgressDialog.show(DetailActivity.this, "Loading data", "Please wait...");
        new Thread(() -> loadNextLesson()).start();
    }

    private static boolean shouldRetry(PlaybackException e) {
        return false;
    }

    /**
     * Saves the playback state only when the player currently holds an error.
     */
    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {

        if (player.getPlayerError() != null) {
            savePlaybackState();
        }
    }

    /**
     * Copies play-when-ready, window index and content position from the live player, with the
     * position kept at 0 or above; without a player the fields stay unchanged.
     */
    private void savePlaybackState() {
        if (player != null) {
            autoPlay = player.getPlayWhenReady();
            windowIndex = player.getCurrentWindowIndex();
            position = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * Because shouldRetry returns false, a playback error leads to savePlaybackState.
     */
    @Override
    public void onPlayerError(PlaybackException e) {
        if (shouldRetry(e)) {
            resetPlaybackState();
            showLessonHtml(TextUtils.htmlEncode(title), content);
        } else {
            savePlaybackState();
        }
    }

    /**
     * Always runs on a worker thread, and every UI change is posted with runOnUiThread. Those
     * posts run in the order made: the translate button reset, playback, WebView setup, the HTML
     * load, and finally the progress dialog's dismissal.
     */
    public void loadLesson(boolean reload) {

        SharedPreferences prefs = getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Records two things: lessonKey maps to the last opened id, and lessonKey + "-" + id marks
        // that lesson as opened. For example, lessonKey "K" and id "12" give the key "K-12".
        editor.putString(lessonKey, currentId);
        editor.putBoolean(lessonKey + "-" + currentId, true);
        editor.apply();

        // When reloading, the database is opened if needed, the row for currentId is read from its
        // first result, and the audio URL is rebuilt from the last path segment of the stored
        // Audio value.
        if (reload) {

            if (AppHelper.database == null) {
                SQLiteDatabase.loadLibs(this);
                AppHelper.database = DatabaseBuilder.create(DetailActivity.this, "Data.db").build();
            }

            Cursor sourceCur = AppHelper.database.rawQuery("SELECT * FROM tblDetail WHERE "
                    + "ID = ?;", new String[]{currentId});
            sourceCur.moveToFirst();

            title = sourceCur.getString(sourceCur.getColumnIndex("Title"));
            content = sourceCur.getString(sourceCur.getColumnIndex("Content"));
            String sourceAudio = sourceCur.getString(sourceCur.getColumnIndex("Audio"));

            audioSrc = AppHelper.lessonsHost + "/Data/CrazyEnglish/" + sourceAudio.split("/")[sourceAudio.split("/").length - 1];

            sourceCur.close();
        }

        // Shows the loaded lesson's title as a short toast.
        showShortToastOnUiThread(title);

        runOnUiThread(() -> resetTranslateButton());

        // The local copy is AppHelper.audioPath plus the file name of audioSrc. That file plays
        // when present; otherwise the URL streams only if a network is available, else a toast is
        // shown and nothing plays.
        String currentUrl = AppHelper.audioPath + audioSrc.split("/")[audioSrc.split("/").length - 1];

        boolean exists = new File(currentUrl).exists();

        if (exists) {
            playMediaOnUiThread(currentUrl, true);
        } else if (AppHelper.isNetworkAvailable(context)) {
            playMediaOnUiThread(audioSrc, false);
        } else {
            showLongToastOnUiThread("No internet connectivity detected. Please reconnect and try again.");
        }

        // Posted before showLessonHtml queues its load, so the settings are in place when the page
        // renders.
        runOnUiThread(() -> configureWebView());

        showLessonHtml(TextUtils.htmlEncode(title), content);
        runOnUiThread(() -> dismissProgress());
    }

    public void pausePlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * The first refresh comes 500 ms after the call, and the runnable reposts itself from then on.
     */
    public void startProgressUpdates() {
        handler.postDelayed(progressRunnable, 500);
    }

    /**
     * When repeat-one is set, ExoPlayer loops the track instead of entering STATE_ENDED, so the
     * end branch runs only when repeat is off. At the end, either the next lesson loads or the
     * player is stopped and emptied. During buffering, the seek bar's secondary progress shows the
     * buffered share of the track.
     */
    @Override
    public void onPlaybackStateChanged(int state) {

        try {

            if (state == Player.STATE_ENDED) {

                playPauseButton.setImageResource(R.drawable.ic_play);
                seekBar.setProgress(0);

                if (autoNextEnabled) {
                    playNextLesson();
                } else {
                    player.stop();
                    player.clearMediaItems();
                }
            }

            if (state == Player.STATE_BUFFERING) {

                int pos = AppHelper.percentOfTime(player.getBufferedPosition(), player.getDuration());
                seekBar.setSecondaryProgress(pos);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
