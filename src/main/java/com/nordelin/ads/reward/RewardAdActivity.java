/*
 * Runs one rewarded video ad full screen, from playback to an end card, and reports each step to
 * the ad manager as broadcasts tagged with broadcastId. onCreate reads the ad payload from the
 * saved state or the launching intent, builds the views and starts loading the media. The player's
 * PlaybackListener callbacks then drive the tracking events, the countdown and the switch to the
 * end card. The lifecycle methods, the screen receiver and the cancel dialog pause and resume
 * playback around them. The endCredits and rewardDialogShown flags hold the UI state across a
 * recreation, and playVideo, showPlayingState and showEndCard read them to choose what is on
 * screen.
 */
package com.nordelin.ads.reward;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelin.vamp.cache.AsyncExecutor;
import com.nordelin.vamp.cache.DiskCache;
import com.nordelin.vamp.cache.ImageLoader;
import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.cache.util.StringUtils;
import com.nordelin.vamp.request.AdError;
import com.nordelin.vamp.request.AdSize;
import com.nordelin.vamp.video.DownloadTask;
import com.nordelin.vamp.video.VideoEvent;

import java.io.File;

public class RewardAdActivity extends Activity implements VideoPlayerView.PlaybackListener {

    /**
     * Non-null only while the cancel dialog exists; showCancelDialog checks it so a second dialog
     * is never stacked on the first.
     */
    private AlertDialog rewardDialog;
    /**
     * Survives recreation through the saved state, while rewardDialog does not; onPlayUpdate uses
     * it to pause again and rebuild the dialog after a restore.
     */
    private boolean rewardDialogShown;

    private VastAd rewardAd;
    /**
     * Taken from the payload's ad response and used only as the holder of the current sound on/off
     * state.
     */
    private AdSize soundState;
    private AdPayload adConfig;
    /**
     * Tags every broadcast so the receiver can match it to the ad request; it is -1 when the
     * intent lacks it.
     */
    private long broadcastId;

    /**
     * Set by SCREEN_OFF and cleared on USER_PRESENT, so playback waits for the device to be
     * unlocked rather than resuming behind the lock screen.
     */
    private boolean screenOff;
    private boolean resumed;
    private int audioFocusResult;

    private VideoPlayerView videoPlayer;
    private FrameLayout clickThroughArea;

    private ImageView endImage;
    private String localImageSource;

    private FrameLayout soundLayout;
    private ImageView soundOnIcon;
    private ImageView soundOffIcon;

    private ImageView replayButton;
    private ImageView closeButton;
    private ImageView closeOverlay;
    /**
     * True while the drawn close mark must stand in for the close image; the image loader's
     * callback sets it false once the image loads.
     */
    private boolean useDrawnClose;

    /**
     * Set only when the ad has link text, and showEndCard shows the click-through label only then.
     */
    private boolean labelSet;
    private TextView clickThroughLabel;
    private TextView countdownLabel;

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /**
     * Playback resumes on USER_PRESENT only if the screen had been off and the activity is still
     * resumed; this pairs with onResume, which skips playVideo while screenOff is set.
     */
    BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (screenOff && resumed) {
                    playVideo();
                }
                screenOff = false;
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOff = true;
            }
        }
    };

    /**
     * True while the end card is shown; it also decides the saved playback time and whether a tap
     * on the content area opens the click-through.
     */
    private boolean endCredits;

    /**
     * Read from the app's manifest meta-data in onCreate; false unless that entry is present and
     * true.
     */
    private boolean cancelEnabled;
    private String alertText, alertOkLabel, alertCancelLabel;

    /**
     * Builds a 35 dp square icon with 5 dp margin and padding, placed by the given gravity, and
     * starts loading its image in the background. On a density of 3 this gives 105 px with 15 px
     * margins and padding. The view is returned before the image arrives, so the callback, if
     * given, reports the outcome later.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ImageView createIconView(int position, String url, ImageLoader.Callback callback) {
        float density = getResources().getDisplayMetrics().density;
        final int size = (int)(35 * density);
        final int margin = (int)Math.floor(density * 5);
        final int padding = (int)Math.floor(density * 5);

        ImageView imageView = new ImageView(this);
        imageView.setAlpha(1.0f);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setPadding(padding, padding, padding, padding);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = position;
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);

        ImageLoader imageLoader = new ImageLoader(this, imageView, callback);
        AsyncExecutor.execute(imageLoader, new String[] {url});

        return imageView;
    }

    /**
     * Stacks the video, the end image and a control column in one FrameLayout, so later children
     * draw over earlier ones. The column has a header bar (close and countdown), a weighted
     * content area that takes all remaining height and handles taps, and a footer bar (replay,
     * sound and click-through label). Must run before startLoading and playVideo, which use the
     * views it creates.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void buildLayout() {

        FrameLayout baseLayout = new FrameLayout(this);
        // Splitting is off so a multi-touch gesture cannot reach two controls at once.
        baseLayout.setMotionEventSplittingEnabled(false);
        baseLayout.setBackgroundColor(Color.BLACK);
        baseLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        baseLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        videoPlayer = new VideoPlayerView(this);
        videoPlayer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        videoPlayer.setPlaybackListener(this);
        FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fullParams.gravity = Gravity.CENTER;
        baseLayout.addView(videoPlayer, fullParams);

        endImage = new ImageView(this);
        endImage.setVisibility(View.INVISIBLE);
        endImage.setBackgroundColor(Color.BLACK);
        baseLayout.addView(endImage, fullParams);

        LinearLayout vertLayout = new LinearLayout(this);
        vertLayout.setOrientation(LinearLayout.VERTICAL);
        baseLayout.addView(vertLayout, fullParams);

        FrameLayout headerBarLayout = new FrameLayout(this);
        headerBarLayout.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams headerBarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vertLayout.addView(headerBarLayout, headerBarParams);

        clickThroughArea = new FrameLayout(this);
        clickThroughArea.setBackgroundColor(Color.TRANSPARENT);
        clickThroughArea.setVisibility(View.VISIBLE);
        clickThroughArea.setOnClickListener(new OnClickThroughAdListener());
        clickThroughArea.setOnLongClickListener(new OnLongClickDisableListener());
        // Height 0 with weight 1 makes this area fill whatever the header and footer leave.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        contentParams.weight = 1;
        vertLayout.addView(clickThroughArea, contentParams);

        FrameLayout footerBarLayout = new FrameLayout(this);
        footerBarLayout.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams footerBarParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vertLayout.addView(footerBarLayout, footerBarParams);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float dp = metrics.density;
        final int countdownSize = (int)(30 * dp);
        final int countdownPadding = (int)Math.floor(dp * 0);
        final int countdownMargin = (int)Math.floor(dp * 5);

        closeButton = createIconView(Gravity.TOP | Gravity.END, "http://cdn.ads.example/ui/uvat-2.x/close2.png", new ImageLoader.Callback() {
            @Override
            public void onComplete(boolean success) {
                useDrawnClose = !success;
            } });
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(new OnCloseListener());
        headerBarLayout.addView(closeButton);
        // The drawn mark is the default; the loader's callback flips it only when the close image
        // loads.
        useDrawnClose = true;

        closeOverlay = new ImageView(this);
        ControlDrawable closeMark = new ControlDrawable();
        closeMark.setShape(GradientDrawable.OVAL);
        closeMark.setColor(Color.argb(128, 0, 0, 0));
        closeMark.setStroke(2, Color.WHITE);
        closeMark.setMark(0, Color.WHITE, 2);
        closeOverlay.setImageDrawable(closeMark);
        closeOverlay.setVisibility(View.INVISIBLE);
        closeOverlay.setOnClickListener(new OnCloseListener());
        // Reuses the close button's layout params so the drawn mark sits exactly where the image
        // would be.
        FrameLayout.LayoutParams ovParams = (FrameLayout.LayoutParams)closeButton.getLayoutParams();
        headerBarLayout.addView(closeOverlay, ovParams);

        // Shares the bottom-start corner with soundLayout; the two never show together, since the
        // end card shows replay and hides sound, and playback does the reverse.
        replayButton = createIconView(Gravity.START | Gravity.BOTTOM, "http://cdn.ads.example/ui/uvat-2.x/repeat2.png", null);
        replayButton.setVisibility(View.INVISIBLE);
        replayButton.setOnClickListener(new OnReplayListener());
        footerBarLayout.addView(replayButton);

        soundLayout = new FrameLayout(this);
        soundLayout.setBackgroundColor(Color.TRANSPARENT);
        soundLayout.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams soundParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        soundParams.gravity = Gravity.START | Gravity.BOTTOM;
        soundLayout.setLayoutParams(soundParams);
        footerBarLayout.addView(soundLayout, soundParams);

        soundOnIcon = createIconView(Gravity.CENTER, "http://cdn.ads.example/ui/uvat-2.x/soundon.png", null);
        soundOnIcon.setVisibility(View.INVISIBLE);
        soundOnIcon.setOnClickListener(new OnSoundOffListener());
        soundLayout.addView(soundOnIcon);

        soundOffIcon = createIconView(Gravity.CENTER, "http://cdn.ads.example/ui/uvat-2.x/soundoff.png", null);
        soundOffIcon.setVisibility(View.INVISIBLE);
        soundOffIcon.setOnClickListener(new OnSoundOnListener());
        soundLayout.addView(soundOffIcon);

        labelSet = false;
        clickThroughLabel = new TextView(this);
        clickThroughLabel.setTextColor(Color.WHITE);
        // The label scales with the short side of the screen against 480 px: a 1080 px short side
        // gives scale 2.25, 33.75 px text and a 16.875 px corner radius. Screens of 200 px or less
        // keep scale 1 and a 12 sp text size.
        float scale = 1;
        float minDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (minDimension > 200) {
            scale = minDimension / 480;
            clickThroughLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * scale);
        }
        else {
            clickThroughLabel.setTextSize(12);
        }
        int labelPadding = (int)Math.floor(dp*5);
        clickThroughLabel.setPadding(labelPadding*2, labelPadding, labelPadding*2, labelPadding);
        clickThroughLabel.setGravity(Gravity.CENTER);
        clickThroughLabel.setVisibility(View.INVISIBLE);

        GradientDrawable labelBackground = new GradientDrawable();
        labelBackground.setShape(GradientDrawable.RECTANGLE);
        labelBackground.setColor(Color.argb(128, 0, 0, 0));
        labelBackground.setStroke(1, Color.WHITE);
        labelBackground.setCornerRadius(7.5f * scale);
        clickThroughLabel.setBackgroundDrawable(labelBackground);

        clickThroughLabel.setOnClickListener(new OnClickThroughAdListener());
        clickThroughLabel.setOnLongClickListener(new OnLongClickDisableListener());

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Uses the scale as well, so on the 1080 px example a 5 dp margin grows 2.25 times.
        int labelMargin = (int)Math.floor(scale * (dp*5));
        labelParams.setMargins(labelMargin, labelMargin, labelMargin, labelMargin);
        footerBarLayout.addView(clickThroughLabel, labelParams);

        countdownLabel = new TextView(this);
        countdownLabel.setTextColor(Color.WHITE);
        countdownLabel.setTextSize(14);
        countdownLabel.setPadding(countdownPadding,countdownPadding,countdownPadding,countdownPadding);
        countdownLabel.setGravity(Gravity.CENTER);
        countdownLabel.setVisibility(View.INVISIBLE);

        GradientDrawable countdownBackground = new GradientDrawable();
        countdownBackground.setShape(GradientDrawable.OVAL);
        countdownBackground.setColor(Color.argb(128, 0, 0, 0));
        countdownBackground.setStroke(1, Color.WHITE);
        countdownLabel.setBackgroundDrawable(countdownBackground);

        FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(countdownSize, countdownSize);
        countParams.gravity = Gravity.TOP | Gravity.LEFT;
        countParams.setMargins(countdownMargin, countdownMargin, countdownMargin, countdownMargin);
        headerBarLayout.addView(countdownLabel, countParams);

        setContentView(baseLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Reports the error to the ad manager before finishing; stopAndFinish copes with a player that
     * was never built.
     */
    private void finishWithError(RewardError err) {
        AdBroadcastReceiver.sendFailedBroadcast(this, broadcastId, err);
        stopAndFinish();
    }

    /**
     * False for a null or empty URL or when no ad is loaded; otherwise true only if the file
     * exists at the cache path for this ad's cache scope.
     */
    private boolean isCached(String url) {
        boolean cached = false;

        if (url != null && url.length() > 0 && rewardAd != null) {
            String source = DiskCache.getFilePath(url, rewardAd.getCacheScope());
            File file = new File(source);
            cached = file.exists();
        }

        return cached;
    }

    /**
     * Does nothing unless cancel is enabled and no dialog is open. OK broadcasts a cancel and
     * finishes; Cancel and back-dismiss both clear the dialog state and resume through playVideo.
     * rewardDialogShown is set before show so playVideo and onPlayUpdate see it at once.
     */
    private void showCancelDialog() {
        if (cancelEnabled && rewardDialog == null) {
            // The screen may sleep while the dialog waits; playVideo sets keep-screen-on again on
            // resume.
            allowScreenOff();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(alertText);
            builder.setPositiveButton(alertOkLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rewardDialogShown = false;
                    rewardDialog = null;
                    AdBroadcastReceiver.sendActionBroadcast(RewardAdActivity.this, broadcastId, AdBroadcastReceiver.ACTION_SOURCE_CANCEL);
                    stopAndFinish();
                }
            });
            builder.setNegativeButton(alertCancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rewardDialogShown = false;
                    rewardDialog = null;
                    playVideo();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    rewardDialogShown = false;
                    rewardDialog = null;
                    playVideo();
                }
            });
            rewardDialogShown = true;
            rewardDialog = builder.create();
            rewardDialog.show();
        }
    }

    private void stopAndFinish() {
        // The player is null when onCreate failed before buildLayout, so it is checked first.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            videoPlayer.pause();
        }
        finish();
    }

    private void requestAudioFocus() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The result decides later whether abandonAudioFocus releases focus.
        audioFocusResult = am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Releases focus only when the last request was granted; onCreate starts the result at FAILED
     * so an early onPause releases nothing.
     */
    private void abandonAudioFocus() {
        if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(audioFocusListener);
        }
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenStateReceiver, filter);
    }

    /**
     * Safe to pair with onCreate only because registerScreenReceiver runs before any early return
     * there.
     */
    private void unregisterScreenReceiver() {
        unregisterReceiver(screenStateReceiver);
    }

    /**
     * The cache path of the media URL with ".jpg" appended is the key for the captured last frame.
     */
    private String getEndImagePath() {
        String name = DiskCache.getFilePath(rewardAd.getMediaUrl(), rewardAd.getCacheScope());
        return name + ".jpg";
    }

    /**
     * Hands the resolved media URL to the player, starts a background download of the end-credit
     * image unless it is already cached, and sets the click-through label text. A download failure
     * is only logged; loadEndImage then falls back to the captured frame.
     */
    private void startLoading() {
        String url = rewardAd.resolveMediaUrl();
        videoPlayer.setVideoUrl(url);

        final String endCreditImage = rewardAd.getEndCreditImage();
        if (!StringUtils.isEmpty(endCreditImage) && !isCached(endCreditImage)) {
            DownloadTask task = new DownloadTask(rewardAd.getCacheScope(), new DownloadTask.DownloadListener() {
                @Override
                public void onComplete() {
                    Logger.logDebug("Finished download: " + endCreditImage);
                }
                @Override
                public void onError(AdError error) {
                    Logger.logDebug("Failed download: " + endCreditImage);
                }
            });
            AsyncExecutor.execute(task, new String[]{endCreditImage});
        }

        if (!StringUtils.isEmpty(rewardAd.getLinkText())) {
            clickThroughLabel.setText(rewardAd.getLinkText());
            labelSet = true;
        }
    }

    /**
     * In the end-card state this redraws the end card and rewinds the player instead of playing.
     * Otherwise it starts the player if it is idle; when the cancel dialog is not showing it keeps
     * the screen on and sends either a resume event (some playback time is saved) or the first
     * play broadcast (time is 0).
     */
    private void playVideo() {
        if (rewardAd != null && videoPlayer != null) {
            if (endCredits) {
                showEndCard();
                videoPlayer.seekTo(0);
            }
            else {
                if (!videoPlayer.isPlaying()) {
                    showPlayingState();

                    videoPlayer.start();
                    if (!rewardDialogShown) {
                        keepScreenOn();
                        if (rewardAd.getPlaybackTime() > 0) {
                            rewardAd.recordResume();
                        }
                        else
                            AdBroadcastReceiver.sendActionBroadcast(this, broadcastId, AdBroadcastReceiver.ACTION_STRING_PLAY);
                    }
                }
            }
        }
    }

    /**
     * The player reports the restart through onReplayStart, which records the rewind and restores
     * the playing controls.
     */
    private void replayVideo() {
        if (videoPlayer != null) {
            keepScreenOn();
            videoPlayer.restart();
        }
    }

    /**
     * Saves where to resume: the full duration in the end-card state, so onPrepared seeks to the
     * end, otherwise the current position. A pause event is recorded only if the player was
     * actually playing.
     */
    private void pauseAndSave() {
        if (rewardAd != null && videoPlayer != null) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
                rewardAd.recordPause();
            }

            if (endCredits) {
                rewardAd.setPlaybackTime(videoPlayer.getDuration());
            }
            else
                rewardAd.setPlaybackTime(videoPlayer.getCurrentPosition());
        }
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shows the close control (the drawn mark until the close image has loaded), replay, and the
     * click-through label if there is link text, and hides the countdown and sound controls. The
     * downloaded end-credit image is preferred; failing that, the player is given the cached
     * last-frame path to display.
     */
    private void showEndCard() {
        allowScreenOff();

        endCredits = true;

        countdownLabel.setVisibility(View.INVISIBLE);

        soundLayout.setVisibility(View.INVISIBLE);
        if (useDrawnClose) {
            closeButton.setVisibility(View.INVISIBLE);
            closeOverlay.setVisibility(View.VISIBLE);
        }
        else {
            closeButton.setVisibility(View.VISIBLE);
            closeOverlay.setVisibility(View.INVISIBLE);
        }
        replayButton.setVisibility(View.VISIBLE);
        if (labelSet) {
            clickThroughLabel.setVisibility(View.VISIBLE);
        }
        else
            clickThroughLabel.setVisibility(View.INVISIBLE);

        if (loadEndImage()) {
            endImage.setVisibility(View.VISIBLE);
            videoPlayer.setDisplayMode(View.INVISIBLE);
        }
        else {
            endImage.setVisibility(View.INVISIBLE);

            // Resolves the key that onCompleted used to store the captured frame to a file in this
            // ad's cache scope.
            String name = getEndImagePath();
            String path = DiskCache.getFilePath(name, rewardAd.getCacheScope());
            videoPlayer.setLocalPath(path);
            videoPlayer.setDisplayMode(View.VISIBLE);
        }
    }

    /**
     * True only when the ad has an end-credit image and it is either already decoded or present in
     * the cache. localImageSource marks a decoded image, so later calls skip decoding the file
     * again.
     */
    private boolean loadEndImage() {
        boolean loaded = false;

        final String source = rewardAd.getEndCreditImage();
        if (source != null && source.length() > 0) {
            if (localImageSource != null) {
                loaded = true;
            }
            else {
                String localPath = DiskCache.getFilePath(source, rewardAd.getCacheScope());
                File file = new File(localPath);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    endImage.setImageBitmap(bitmap);
                    localImageSource = source;
                    loaded = true;
                }
            }
        }

        return loaded;
    }

    /**
     * Returns every control to its playing layout and clears endCredits, so later taps and saves
     * treat the ad as playing.
     */
    private void showPlayingState() {
        endCredits = false;

        countdownLabel.setVisibility(View.VISIBLE);

        soundLayout.setVisibility(View.VISIBLE);

        closeButton.setVisibility(View.INVISIBLE);
        closeOverlay.setVisibility(View.INVISIBLE);
        replayButton.setVisibility(View.INVISIBLE);
        clickThroughLabel.setVisibility(View.INVISIBLE);
        endImage.setVisibility(View.INVISIBLE);
        videoPlayer.setDisplayMode(View.INVISIBLE);
    }

    /**
     * The icons and volume are always applied, but the mute event is recorded only on a real
     * change from on to off, so onPrepared can reapply the state without a new event.
     */
    public void mute() {
        soundOnIcon.setVisibility(View.INVISIBLE);
        soundOffIcon.setVisibility(View.VISIBLE);
        videoPlayer.setVolume(0.0f, 0.0f);
        if (soundState.isSoundEnabled()) {
            soundState.setSoundEnabled(false);
            rewardAd.recordMute();
        }
    }

    public void unmute() {
        soundOnIcon.setVisibility(View.VISIBLE);
        soundOffIcon.setVisibility(View.INVISIBLE);
        videoPlayer.setVolume(1.0f, 1.0f);
        if (!soundState.isSoundEnabled()) {
            soundState.setSoundEnabled(true);
            rewardAd.recordUnmute();
        }
    }

    /**
     * Order matters: the window flags and no-title feature are set before any content view, and
     * the screen receiver is registered before the early returns so onDestroy can always
     * unregister it. A failed cache open, a missing payload or a non-reward ad ends the activity
     * with an error broadcast; otherwise the layout is built and loading starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.configure(AdCache.getEnvironment(), AdCache.isDebugMode());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        registerScreenReceiver();

        // A recreated activity takes the payload and UI flags from the saved state; a fresh start
        // reads the intent and starts at playing with no dialog.
        if (savedInstanceState != null) {
            adConfig = (AdPayload)savedInstanceState.getSerializable("AD_CONFIGURATION");
            broadcastId = savedInstanceState.getLong("com.nordelin.ads.AdManagerBroadcastIdentifier");
            endCredits = savedInstanceState.getBoolean("com.nordelin.ads.reward.EndCredits");
            rewardDialogShown = savedInstanceState.getBoolean("com.nordelin.ads.reward.RewardDialogKey");
        }
        else {
            Intent i = getIntent();
            if (i != null) {
                adConfig = (AdPayload)i.getSerializableExtra("AD_CONFIGURATION");
                broadcastId = i.getLongExtra("com.nordelin.ads.AdManagerBroadcastIdentifier", -1);
            }
            endCredits = false;
            rewardDialogShown = false;
        }

        if (!DiskCache.open(this)) {
            finishWithError(new RewardError(3002, AdError.CACHE_SERVICE_ERROR));
            return;
        }

        audioFocusResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;

        if (adConfig == null) {
            finishWithError(new RewardError(9999, AdError.UNSPECIFIED));
            return;
        }
        else
            rewardAd = adConfig.getAdData();

        if (!rewardAd.isRewardType()) {
            finishWithError(new RewardError(3999, AdError.NOT_REWARD_TYPE));
            return;
        }

        // Sound always starts enabled on creation; onRestoreInstanceState later replaces
        // soundState with the restored payload's object.
        soundState = adConfig.getAdResponse();
        soundState.setSoundEnabled(true);

        cancelEnabled = false;
        alertText = null;
        alertOkLabel = null;
        alertCancelLabel = null;
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        // A failed lookup leaves cancel disabled.
        try {
            ApplicationInfo bundle = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (bundle.metaData.containsKey("appvadorvamp_cancel_enable")) {
                cancelEnabled = bundle.metaData.getBoolean("appvadorvamp_cancel_enable", false);
            }
        } catch (PackageManager.NameNotFoundException ex) {
        } catch (Exception ex) {
        }
        // Each alert string is looked up by name in the host app's resources; a missing, failing
        // or empty lookup falls back to the built-in default text and the OK and Cancel labels.
        if (cancelEnabled) {
            Resources resources = getResources();
            int id1 = resources.getIdentifier("appvadorvamp_alert_text", "string", packageName);
            int id2 = resources.getIdentifier("appvadorvamp_alert_ok", "string", packageName);
            int id3 = resources.getIdentifier("appvadorvamp_alert_cancel", "string", packageName);
            if (id1 != 0) {
                try {
                    alertText = resources.getString(id1);
                } catch (Exception exception) {
                }
            }
            if (id2 != 0) {
                try {
                    alertOkLabel = resources.getString(id2);
                } catch (Exception exception) {
                }
            }
            if (id3 != 0) {
                try {
                    alertCancelLabel = resources.getString(id3);
                } catch (Exception exception) {
                }
            }
            if (StringUtils.isEmpty(alertText))
                alertText = "再生を中止するとインセンティブが受け取れません。よろしいですか？";
            if (StringUtils.isEmpty(alertOkLabel))
                alertOkLabel = "OK";
            if (StringUtils.isEmpty(alertCancelLabel))
                alertCancelLabel = "Cancel";
        }

        buildLayout();
        startLoading();
    }

    /**
     * Back closes the ad with a close broadcast once the video is complete. Before that, it pauses
     * and asks for confirmation if cancel is enabled and no dialog is up; in every other case back
     * is ignored.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onBackPressed() {
        if (rewardAd.getState() == VideoEvent.COMPLETE) {
            AdBroadcastReceiver.sendActionBroadcast(this, broadcastId, AdBroadcastReceiver.ACTION_SOURCE_CLOSE);
            stopAndFinish();
        }
        else if (cancelEnabled && !rewardDialogShown) {
            pauseAndSave();
            showCancelDialog();
        }
    }

    /**
     * Saving the position here lets onPrepared seek back to it when the player is prepared again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
        pauseAndSave();

        abandonAudioFocus();
        allowScreenOff();
    }

    /**
     * Focus is requested before super.onResume so it is held when playback starts. If the resume
     * broadcast fails, only an error is logged and the video stays paused; while the screen is
     * still locked, the screen receiver starts playback instead.
     */
    @Override
    protected void onResume() {
        requestAudioFocus();

        super.onResume();

        if (!AdBroadcastReceiver.sendActionBroadcast(this, broadcastId, AdBroadcastReceiver.ACTION_STRING_RESUME)) {
            Logger.logError(AdError.MOVIE_FORCED_CLOSED);
        }
        else {
            resumed = true;
            if (!screenOff) {
                playVideo();
            }
        }
    }

    /**
     * These keys must match the reads in onCreate and onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("AD_CONFIGURATION", adConfig);
        outState.putLong("com.nordelin.ads.AdManagerBroadcastIdentifier", broadcastId);
        outState.putBoolean("com.nordelin.ads.reward.EndCredits", endCredits);
        outState.putBoolean("com.nordelin.ads.reward.RewardDialogKey", rewardDialogShown);
    }

    /**
     * Runs after onCreate on a recreation, so it reloads the same keys and rebinds rewardAd and
     * soundState to the restored payload.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        adConfig = (AdPayload)savedInstanceState.getSerializable("AD_CONFIGURATION");
        broadcastId = savedInstanceState.getLong("com.nordelin.ads.AdManagerBroadcastIdentifier");
        endCredits = savedInstanceState.getBoolean("com.nordelin.ads.reward.EndCredits");
        rewardDialogShown = savedInstanceState.getBoolean("com.nordelin.ads.reward.RewardDialogKey");

        if (adConfig != null) {
            rewardAd = adConfig.getAdData();
            soundState = adConfig.getAdResponse();
        }
    }

    /**
     * The dialog is dismissed here so it is not left attached to a destroyed window.
     */
    @Override
    protected void onDestroy() {
        unregisterScreenReceiver();

        if (videoPlayer != null) videoPlayer.release();

        if (rewardDialog != null) {
            rewardDialog.dismiss();
            rewardDialog = null;
        }

        super.onDestroy();

        rewardAd = null;
        soundState = null;
        adConfig = null;
    }

    /*
     * Listener for PlaybackListener interface.
     */

    @Override
    public void onAvailable() {

    }

    /**
     * Called during playback; if the cancel dialog is meant to be up, for example after a
     * recreation while it was open, playback is paused and the dialog rebuilt.
     */
    @Override
    public void onPlayUpdate() {
        if (rewardDialogShown) {
            videoPlayer.pause();
            showCancelDialog();
        }
    }

    /**
     * Applies the saved sound state without a new event, since mute and unmute record only real
     * changes, then seeks to the saved position.
     */
    @Override
    public void onPrepared() {
        if (soundState.isSoundEnabled()) {
            unmute();
        }
        else
            mute();
        videoPlayer.seekTo((int)rewardAd.getPlaybackTime());
    }

    /**
     * The saved position follows every update. The countdown is whole seconds left: total 30000
     * and current 12500 give (17500) / 1000 = 17. The else-if chain makes at most one tracking
     * call per update, and each stage waits for getState to report the one before it, so a jump
     * from 0.1 to 0.6 records one stage per update rather than several at once.
     */
    @Override
    public void onProgress(int current, int total) {
        float fraction = (float)current / (float)total;
        rewardAd.setPlaybackTime(current);

        if (total > 0) {
            int time = (total - current) / 1000;
            countdownLabel.setText(new Integer(time).toString());
        }

        VideoEvent state = rewardAd.getState();
        // Impression and start are recorded together once more than 1000 ms has played while the
        // state is still before START.
        if (state.compareTo(VideoEvent.START) < 0 && current > 1000) {
            rewardAd.recordImpression();
            rewardAd.recordStart();
        }
        else if (state == VideoEvent.START && fraction > 0.25) {
            rewardAd.recordFirstQuartile();
        }
        else if (state == VideoEvent.FIRST_QUARTILE && fraction > 0.50) {
            rewardAd.recordMidpoint();
        }
        else if (state == VideoEvent.MIDPOINT && fraction > 0.75) {
            rewardAd.recordThirdQuartile();
        }
    }

    /**
     * Completion is recorded and broadcast only the first time; a replayed ad skips this. Without
     * a cached end-credit image, the last frame is captured into the cache under getEndImagePath's
     * key, unless it is already stored, so showEndCard has something to show.
     */
    @Override
    public void onCompleted() {
        if (rewardAd.isBefore(VideoEvent.COMPLETE)) {
            rewardAd.recordComplete();
            AdBroadcastReceiver.sendActionBroadcast(this, broadcastId, AdBroadcastReceiver.ACTION_SOURCE_COMPLETED);
        }

        rewardAd.setPlaybackTime(videoPlayer.getDuration());

        if (!isCached(rewardAd.getEndCreditImage())) {
            final String path = getEndImagePath();
            if (!DiskCache.contains(path, rewardAd.getCacheScope())) {
                Bitmap b = videoPlayer.captureFrame();
                if (!DiskCache.putBitmap(path, rewardAd.getCacheScope(), b)) {
                    Logger.logError(AdError.CACHE_SERVICE_ERROR);
                }
            }
        }

        showEndCard();
    }

    @Override
    public void onError() {
        finishWithError(new RewardError(9999, AdError.UNSPECIFIED));
    }

    /**
     * The rewind event is recorded and the playing controls come back before the replay broadcast
     * goes out.
     */
    @Override
    public void onReplayStart() {
        rewardAd.recordRewind();
        showPlayingState();
        AdBroadcastReceiver.sendActionBroadcast(this, broadcastId, AdBroadcastReceiver.ACTION_STRING_REPLAY);
    }

    /**
     * The click-through label always opens the click-through; the content area opens it only on
     * the end card, and during playback a tap just calls playVideo. The click broadcast is sent
     * only when opening succeeds.
     */
    private class OnClickThroughAdListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v instanceof TextView || endCredits) { // Click Through
                if (rewardAd.openClickThrough(RewardAdActivity.this)) {
                    AdBroadcastReceiver.sendActionBroadcast(RewardAdActivity.this, broadcastId, AdBroadcastReceiver.ACTION_STRING_CLICK);
                }
            }
            else {
                playVideo();
            }
        }
    }

    /**
     * Returning true consumes the long press, so the click listener does not also fire when the
     * finger is lifted.
     */
    private class OnLongClickDisableListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }

    /**
     * Shared by the close image and the drawn close mark.
     */
    private class OnCloseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            AdBroadcastReceiver.sendActionBroadcast(RewardAdActivity.this, broadcastId, AdBroadcastReceiver.ACTION_SOURCE_CLOSE);
            stopAndFinish();
        }
    }

    private class OnReplayListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            replayVideo();
        }
    }

    /**
     * Attached to the sound-on icon: tapping it while sound is on mutes, and OnSoundOnListener
     * does the reverse.
     */
    private class OnSoundOffListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            AdBroadcastReceiver.sendActionBroadcast(RewardAdActivity.this, broadcastId, AdBroadcastReceiver.ACTION_STRING_MUTE);
            mute();
        }
    }

    private class OnSoundOnListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            AdBroadcastReceiver.sendActionBroadcast(RewardAdActivity.this, broadcastId, AdBroadcastReceiver.ACTION_STRING_UNMUTE);
            unmute();
        }
    }

    /**
     * A GradientDrawable that can draw a mark over its fill; markMode -1, the default, draws
     * nothing extra.
     */
    private class ControlDrawable extends GradientDrawable {
        private int markMode = -1;
        private int markColor;
        private int markWidth;

        ControlDrawable() {
            super();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);

            // Mode 0 draws an X joining the corners of the middle third: on a 105 px canvas the
            // strokes run from 35,35 to 70,70 and from 70,35 to 35,70. Other modes draw no mark.
            switch (markMode) {
                case 0: // X
                {
                    int width = canvas.getWidth();
                    int height = canvas.getHeight();
                    int x1 = width/3;
                    int y1 = height/3;
                    int x2 = width-x1;
                    int y2 = height-y1;

                    Path path = new Path();
                    path.moveTo(x1, y1);
                    path.lineTo(x2, y2);
                    path.moveTo(x2, y1);
                    path.lineTo(x1, y2);
                    path.close();
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(markColor);
                    paint.setStrokeWidth(markWidth);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    canvas.drawPath(path, paint);
                }
                break;

                default:
                break;
            }
        }

        public void setMark(int mode, int color, int width) {
            markMode = mode;
            markColor = color;
            markWidth = width;
        }
    }
}
