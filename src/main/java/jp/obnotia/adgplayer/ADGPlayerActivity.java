/*
 * Plays a rewarded video ad full screen, draws its controls in code, and reports playback
 * milestones and user actions. onCreate takes the ad payload from saved state or the launching
 * intent, opens the disk cache, reads the optional cancel setting from manifest meta-data, then
 * builds the views and starts loading the media and end-credit image. Callbacks from the video
 * view (onPrepared, onProgress, onCompleted, onError, onReplayStart) drive tracking calls on the
 * ad object and broadcasts tagged with broadcastId. After completion an end-credit screen shows
 * close, replay, the link label, and either the cached end-credit image or a captured last frame.
 * Lifecycle methods, the screen receiver and the cancel dialog share the flags resumed, screenOff,
 * endCredits and cancelDialogShown, which decide when playback may start again.
 */
package jp.obnotia.adgplayer;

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
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import com.nordelin.ads.reward.AdBroadcastReceiver;
import com.nordelin.ads.reward.AdPayload;
import com.nordelin.ads.reward.RewardError;
import com.nordelin.ads.reward.VastAd;
import com.nordelin.ads.reward.VideoPlayerView;
import com.nordelin.vamp.cache.AsyncExecutor;
import com.nordelin.vamp.cache.DiskCache;
import com.nordelin.vamp.cache.ImageLoader;
import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.cache.util.StringUtils;
import com.nordelin.vamp.request.AdError;
import com.nordelin.vamp.request.AdSize;
import com.nordelin.vamp.video.DownloadTask;
import com.nordelin.vamp.video.VideoEvent;

/**
 * Acts as the video view's PlaybackListener, so playback events arrive through the overridden
 * callbacks below rather than through polling.
 */
public class ADGPlayerActivity extends Activity implements VideoPlayerView.PlaybackListener {
  /**
   * Serializable payload that supplies adPlayback and muteState; it is written to and read back
   * from the instance state, so it survives recreation.
   */
  private AdPayload adConfig;
  /**
   * Ad object holding the tracking state returned by getState, the saved playback time, media and
   * image URLs, and the record* tracking calls.
   */
  private VastAd adPlayback;
  /**
   * Tag passed with every broadcast from this screen; it is -1 when the launching intent has no
   * such extra.
   */
  private long broadcastId;
  /**
   * Used here only for its sound-enabled flag, which onPrepared reads and mute and unmute toggle.
   */
  private AdSize muteState;

  private VideoPlayerView videoView;
  private FrameLayout clickArea;
  private ImageView closeButton;
  private ImageView closeIcon;
  private ImageView replayButton;
  private FrameLayout soundContainer;
  private ImageView soundOnButton;
  private ImageView soundOffButton;
  private TextView adLabel;
  private ImageView endCaptureView;

  /**
   * True from a successful onResume until onPause; the screen receiver resumes playback on unlock
   * only while this is set.
   */
  private boolean resumed;
  /**
   * Set by the screen-off broadcast and cleared when the user unlocks; onResume holds playback
   * back while it is true.
   */
  private boolean screenOff;

  private TextView countdownText;

  /**
   * True while the end-credit screen is shown. It is saved across recreation, makes resumePlayback
   * show the credits instead of restarting the video, and lets taps on clickArea open the
   * click-through.
   */
  private boolean endCredits;
  /**
   * Comes from manifest meta-data and defaults to false; when false, back presses during playback
   * do nothing.
   */
  private boolean cancelEnabled;
  /**
   * True from the moment the cancel dialog is created until a button or cancel closes it. It is
   * saved in instance state, so after recreation onPlayUpdate can show the dialog again.
   */
  private boolean cancelDialogShown;
  private AlertDialog cancelDialog;
  private String alertMessage;
  private String alertPositiveLabel;
  private String alertNegativeLabel;
  /**
   * Chooses which close control showEndCredits reveals: the drawn cross when true, the loaded
   * image button when false.
   */
  private boolean useDrawnClose;
  /**
   * Set by startLoading when the ad has link text; showEndCredits shows adLabel only when this is
   * true.
   */
  private boolean hasLabelText;
  /**
   * Non-null once the end-credit image has been decoded into endCaptureView, so later calls to
   * hasEndCaptureImage skip decoding the file again.
   */
  private String cachedImageUrl;

  /**
   * Result of the last focus request; abandonAudioFocus gives focus back only when this equals the
   * granted value.
   */
  private int audioFocusState;
  private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {

    }
  };

  /**
   * Attached to both closeButton and closeIcon, so either control sends the close broadcast and
   * then ends the screen.
   */
  private class OnCloseListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      AdBroadcastReceiver.sendActionBroadcast(ADGPlayerActivity.this, broadcastId, "jp.obnotia.adgplayer.action.close");
      finishPlayback();
    }
  }

  private class OnReplayListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      replay();
    }
  }

  private class OnSoundOffListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      mute();
    }
  }

  private class OnSoundOnListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      unmute();
    }
  }

  /**
   * Returning true consumes the long press, so letting go after a long press does not also fire
   * the view's click listener.
   */
  private class OnLongClickDisableListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
      return true;
    }
  }

  /**
   * Shared by clickArea and adLabel. A tap on the label always opens the click-through; a tap on
   * clickArea opens it only during end credits, and during playback it calls resumePlayback, which
   * starts the video again if it is paused.
   */
  private class OnClickThroughAdListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      if ((view instanceof TextView) || endCredits) {
        adPlayback.openClickThrough(ADGPlayerActivity.this);
      } else {
        resumePlayback();
      }
    }
  }

  /**
   * onResume skips resuming while the screen is off, so after an unlock this receiver restarts
   * playback, but only if the activity is currently resumed.
   */
  BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Intent.ACTION_USER_PRESENT.equals(action)) {
        if (screenOff && resumed) {
          resumePlayback();
        }
        screenOff = false;
      } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
        screenOff = true;
      }
    }
  };

  /**
   * Once the ad has reached COMPLETE, back acts like the close button. Before that, back does
   * something only when cancel is enabled and no dialog is pending: it pauses and saves the
   * position, then asks for confirmation.
   */
  @Override
  @TargetApi(17)
  public void onBackPressed() {
    if (adPlayback.getState() == VideoEvent.COMPLETE) {
      AdBroadcastReceiver.sendActionBroadcast(this, broadcastId, "jp.obnotia.adgplayer.action.close");
      finishPlayback();
    } else if (cancelEnabled && ! cancelDialogShown) {
      saveVideoEvent();
      showCancelDialog();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    // The no-title feature has to be requested before setContentView, which buildLayout calls
    // further down.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // The receiver is registered before any early return, and onDestroy unregisters it
    // unconditionally, so both calls always pair up, even when onCreate finishes early with an
    // error.
    registerScreenReceiver();
    // Saved state takes precedence over the intent, so recreation keeps the end-credit and dialog
    // flags instead of resetting them.
    if (savedInstanceState != null) {
      adConfig = (AdPayload) savedInstanceState.getSerializable("jp.obnotia.adgplayer.AdConfigurationKey");
      broadcastId = savedInstanceState.getLong("jp.obnotia.adgplayer.AdBroadcastIdentifier");
      endCredits = savedInstanceState.getBoolean("jp.obnotia.adgplayer.EndCredits");
      cancelDialogShown = savedInstanceState.getBoolean("jp.obnotia.adgplayer.CancelDialogKey");
    } else {
      Intent i = getIntent();
      if (i != null) {
        adConfig = (AdPayload) i.getSerializableExtra("jp.obnotia.adgplayer.AdConfigurationKey");
        broadcastId = i.getLongExtra("jp.obnotia.adgplayer.AdBroadcastIdentifier", -1);
      }
      endCredits = false;
      cancelDialogShown = false;
    }

    // If the cache cannot be opened the screen reports failure code 3002 and finishes. The return
    // skips buildLayout, so videoView stays null, and finishPlayback and onDestroy check for that.
    if (!DiskCache.open(this)) {
      reportErrorAndFinish(new RewardError(3002, AdError.CACHE_SERVICE_ERROR));
      return;
    }

    audioFocusState = 0;

    // A missing payload, whether from the intent or from saved state, is reported with code 9999
    // and the screen finishes before any view is built.
    if (adConfig == null) {
      reportErrorAndFinish(new RewardError(9999, AdError.UNSPECIFIED));
      return;
    }
    adPlayback = adConfig.getAdData();
    muteState = adConfig.getAdResponse();
    // Sound is switched back on at every creation, including a recreation from saved state, so
    // onPrepared starts unmuted.
    muteState.setSoundEnabled(true);

    cancelEnabled = false;
    alertMessage = null;
    alertPositiveLabel = null;
    alertNegativeLabel = null;
    PackageManager pm = getPackageManager();
    String packageName = getPackageName();
    // A missing meta-data bundle makes ai.metaData null; the resulting exception is swallowed by
    // the general catch, and cancelEnabled stays false.
    try {
      ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      if (ai.metaData.containsKey("adgplayer_cancel_enable")) {
        cancelEnabled = ai.metaData.getBoolean("adgplayer_cancel_enable", false);
      }
    } catch (PackageManager.NameNotFoundException e) {
    } catch (Exception e) {
    }
    // The dialog strings are looked up by name in the host app's resources, where getIdentifier
    // returns 0 when a name is absent. Any string that is missing or empty falls back to the
    // built-in message and the OK and Cancel labels.
    if (cancelEnabled) {
      Resources r = getResources();
      int textId = r.getIdentifier("adgplayer_alert_text", "string", packageName);
      int okId = r.getIdentifier("adgplayer_alert_ok", "string", packageName);
      int cancelId = r.getIdentifier("adgplayer_alert_cancel", "string", packageName);
      if (textId != 0) {
        try {
          alertMessage = r.getString(textId);
        } catch (Exception e) {
        }
      }
      if (okId != 0) {
        try {
          alertPositiveLabel = r.getString(okId);
        } catch (Exception e) {
        }
      }
      if (cancelId != 0) {
        try {
          alertNegativeLabel = r.getString(cancelId);
        } catch (Exception e) {
        }
      }

      if (StringUtils.isEmpty(alertMessage)) {
        alertMessage = "再生を中止するとインセンティブが受け取れません。よろしいですか？";
      }
      if (StringUtils.isEmpty(alertPositiveLabel)) {
        alertPositiveLabel = "OK";
      }
      if (StringUtils.isEmpty(alertNegativeLabel)) {
        alertNegativeLabel = "Cancel";
      }
    }

    // buildLayout must run before startLoading, because startLoading uses videoView and adLabel.
    buildLayout();
    startLoading();
  }

  /**
   * Sends the failure broadcast with the current broadcastId, which may still be -1, and then
   * finishes through the same path as a normal close.
   */
  private void reportErrorAndFinish(RewardError error) {
    AdBroadcastReceiver.sendFailedBroadcast(this, broadcastId, error);
    finishPlayback();
  }

  /**
   * Stacks three full-size layers in the root: the video, an end-capture image above it, and a
   * vertical control column. In that column topBar and bottomBar wrap their content, and
   * clickArea, with weight 1 and height 0, fills the space between them.
   */
  @TargetApi(11)
  private void buildLayout() {
    FrameLayout rootLayout = new FrameLayout(this);
    // Turning off motion-event splitting keeps a multi-finger touch from reaching two overlay
    // controls at the same moment.
    rootLayout.setMotionEventSplittingEnabled(false);
    rootLayout.setBackgroundColor(Color.BLACK);
    rootLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    rootLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

    videoView = new VideoPlayerView(this);
    videoView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    videoView.setPlaybackListener(this);

    FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    rootParams.gravity = Gravity.CENTER;
    rootLayout.addView(videoView, rootParams);

    endCaptureView = new ImageView(this);
    endCaptureView.setVisibility(View.INVISIBLE);
    endCaptureView.setBackgroundColor(Color.BLACK);
    rootLayout.addView(endCaptureView, rootParams);

    LinearLayout controlLayout = new LinearLayout(this);
    controlLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.addView(controlLayout, rootParams);

    FrameLayout topBar = new FrameLayout(this);
    topBar.setBackgroundColor(Color.TRANSPARENT);
    controlLayout.addView(topBar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

    clickArea = new FrameLayout(this);
    clickArea.setBackgroundColor(Color.TRANSPARENT);
    clickArea.setVisibility(View.VISIBLE);
    clickArea.setOnClickListener(new OnClickThroughAdListener());
    clickArea.setOnLongClickListener(new OnLongClickDisableListener());
    LinearLayout.LayoutParams clickAreaParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0);
    clickAreaParams.weight = 1;
    controlLayout.addView(clickArea, clickAreaParams);

    FrameLayout bottomBar = new FrameLayout(this);
    bottomBar.setBackgroundColor(Color.TRANSPARENT);
    controlLayout.addView(bottomBar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

    // Density-independent sizes converted to pixels. For example, at density 2.0 the countdown
    // circle is 60 px, its inner padding is 0 and its margin is 10.
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    int innerSize = (int) (30.0f * displayMetrics.density);
    int innerPadding = (int) Math.floor(0.0f * displayMetrics.density);
    int outerPadding = (int) Math.floor(5.0f * displayMetrics.density);

    // The close image loads asynchronously; its callback decides whether the end credits use this
    // button or the drawn cross.
    closeButton = createIconButton(
            Gravity.TOP | Gravity.END,
            "http://cdn.apvdr.com/ui/uvat-2.x/close2.png",
            new ImageLoader.Callback() {
              @Override
              public void onComplete(boolean success) {
                // True means the drawn fallback icon is used at the end credits. A successful
                // image load sets it false, so the loaded image button is shown instead.
                useDrawnClose = !success;
              }
            });
    closeButton.setVisibility(View.INVISIBLE);
    closeButton.setOnClickListener(new OnCloseListener());
    topBar.addView(closeButton);
    useDrawnClose = true;

    // Drawn fallback close control: a circle at half-opacity black with a white 2 px border and a
    // white cross. It reuses closeButton's layout params, so it sits in the same top-end spot.
    closeIcon = new ImageView(this);
    ControlDrawable d = new ControlDrawable();
    d.setShape(GradientDrawable.OVAL);
    // 256 >> 1 is 128, so the fill is black at roughly half alpha.
    d.setColor(Color.argb((256 >> 1), 0, 0, 0));
    d.setStroke(2, Color.WHITE);
    d.setMark(ControlDrawable.MARK_CROSS, Color.WHITE, 2);
    closeIcon.setImageDrawable(d);
    closeIcon.setVisibility(View.INVISIBLE);
    closeIcon.setOnClickListener(new OnCloseListener());
    FrameLayout.LayoutParams topBarParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
    topBar.addView(closeIcon, topBarParams);

    replayButton = createIconButton(
            Gravity.BOTTOM | Gravity.START,
            "http://cdn.apvdr.com/ui/uvat-2.x/repeat2.png",
            null);
    replayButton.setVisibility(View.INVISIBLE);
    replayButton.setOnClickListener(new OnReplayListener());
    bottomBar.addView(replayButton);

    // Holds the two sound buttons stacked at its center; mute and unmute keep exactly one of them
    // visible.
    soundContainer = new FrameLayout(this);
    soundContainer.setBackgroundColor(Color.TRANSPARENT);
    soundContainer.setVisibility(View.INVISIBLE);
    topBarParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    topBarParams.gravity = Gravity.BOTTOM | Gravity.START;
    soundContainer.setLayoutParams(topBarParams);
    bottomBar.addView(soundContainer, topBarParams);

    // soundOffButton is the one shown while sound is playing, and tapping it mutes; soundOnButton
    // below is shown while muted, and tapping it unmutes.
    soundOffButton = createIconButton(
            Gravity.CENTER,
            "http://cdn.apvdr.com/ui/uvat-2.x/soundon.png",
            null);
    soundOffButton.setVisibility(View.INVISIBLE);
    soundOffButton.setOnClickListener(new OnSoundOffListener());
    soundContainer.addView(soundOffButton);

    soundOnButton = createIconButton(
            Gravity.CENTER,
            "http://cdn.apvdr.com/ui/uvat-2.x/soundoff.png",
            null);
    soundOnButton.setVisibility(View.INVISIBLE);
    soundOnButton.setOnClickListener(new OnSoundOnListener());
    soundContainer.addView(soundOnButton);

    hasLabelText = false;
    adLabel = new TextView(this);
    adLabel.setTextColor(Color.WHITE);
    // Text size and corner radius scale with the shorter screen side divided by 480. For example,
    // a 1080 px short side gives a scale of 2.25, 33.75 px text and a 16.875 px radius; a short
    // side of 200 px or less uses 12 sp and a scale of 1.
    float base = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    float widthScale = 1.0f;
    if (base > 200.0f) {
      int textSize = 15;
      widthScale = base / 480.0f;
      adLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * widthScale);
    } else {
      adLabel.setTextSize(12);
    }
    int pad = (int) Math.floor(5.0f * displayMetrics.density);
    adLabel.setPadding(pad * 2, pad, pad * 2, pad);
    adLabel.setGravity(Gravity.CENTER);
    adLabel.setVisibility(View.INVISIBLE);
    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
    gradientDrawable.setColor(Color.argb((256 >> 1), 0, 0, 0));
    gradientDrawable.setStroke(1, Color.WHITE);
    gradientDrawable.setCornerRadius(7.5f * widthScale);
    adLabel.setBackgroundDrawable(gradientDrawable);
    adLabel.setOnClickListener(new OnClickThroughAdListener());
    adLabel.setOnLongClickListener(new OnLongClickDisableListener());
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
    // The label margin is 5 dp times the same scale. At density 3 and scale 2.25 that is
    // floor(33.75), which is 33 px on each side.
    int labelMargin = (int) Math.floor(5.0f * displayMetrics.density * widthScale);
    layoutParams.setMargins(labelMargin, labelMargin, labelMargin, labelMargin);
    bottomBar.addView(adLabel, layoutParams);

    // Countdown circle in the top-left corner of topBar, filled in by onProgress and shown only
    // during playback.
    countdownText = new TextView(this);
    countdownText.setTextColor(Color.WHITE);
    countdownText.setTextSize(14);
    countdownText.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
    countdownText.setGravity(Gravity.CENTER);
    countdownText.setVisibility(View.INVISIBLE);
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.OVAL);
    gd.setColor(Color.argb((256 >> 1), 0, 0, 0));
    gd.setStroke(1, Color.WHITE);
    countdownText.setBackgroundDrawable(gd);
    FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(
            innerSize,
            innerSize);
    countParams.gravity = Gravity.TOP | Gravity.LEFT;
    countParams.setMargins(outerPadding, outerPadding, outerPadding, outerPadding);
    topBar.addView(countdownText, countParams);

    setContentView(rootLayout,
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * False for a null or empty URL or when no ad is loaded; otherwise it checks whether a file
   * exists at the cache path for the ad's cache scope.
   */
  private boolean isFileCached(String url) {
    return (url != null && url.length() > 0 && adPlayback != null && (new File(DiskCache.getFilePath(url, adPlayback.getCacheScope())).exists()));
  }

  /**
   * Returns a 35 dp square button with 5 dp padding and margins. The layout params are set on the
   * button itself, so a caller's plain addView keeps the given gravity. The image loads in the
   * background, and the callback may be null. For example, density 2.0 gives a 70 px button with
   * 10 px padding.
   */
  @TargetApi(11)
  private ImageView createIconButton(int gravity, String url, ImageLoader.Callback completeHandler) {
    float density = getResources().getDisplayMetrics().density;
    int size = (int) (35.0f * density);
    int padding = (int) Math.floor(5.0f * density);
    int margin = (int) Math.floor(5.0f * density);
    ImageView button = new ImageView(this);
    button.setAlpha(1.0f);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setPadding(padding, padding, padding, padding);
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            size,
            size);
    layoutParams.gravity = gravity;
    layoutParams.setMargins(margin, margin, margin, margin);
    button.setLayoutParams(layoutParams);
    AsyncExecutor.execute(new ImageLoader(this, button, completeHandler), new String[]{url});
    return button;
  }

  /**
   * The null check on cancelDialog keeps at most one dialog open. The screen may sleep while the
   * dialog is up. Confirming sends the cancel broadcast and finishes; the negative button, back or
   * touching outside resumes playback.
   */
  private void showCancelDialog() {
    if (cancelEnabled && cancelDialog == null) {
      allowScreenOff();

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(alertMessage);
      builder.setPositiveButton(alertPositiveLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Both fields are cleared before any further call, so showCancelDialog can build a new
          // dialog later and resumePlayback no longer sees a pending dialog.
          cancelDialogShown = false;
          cancelDialog = null;

          AdBroadcastReceiver.sendActionBroadcast(ADGPlayerActivity.this, broadcastId, "jp.obnotia.adgplayer.action.cancel");
          finishPlayback();
        }
      });
      builder.setNegativeButton(alertNegativeLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          cancelDialogShown = false;
          cancelDialog = null;

          resumePlayback();
        }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          cancelDialogShown = false;
          cancelDialog = null;

          resumePlayback();
        }
      });
      // The flag is set before show so that onPlayUpdate and resumePlayback already treat the
      // dialog as pending.
      cancelDialogShown = true;
      cancelDialog = builder.create();
      cancelDialog.show();
    }
  }

  /**
   * Pausing first stops the sound at once; the player itself is released later, in onDestroy.
   */
  private void finishPlayback() {
    if (videoView != null && videoView.isPlaying()) {
      videoView.pause();
    }
    finish();
  }

  /**
   * Requests full focus on the music stream and keeps the result for abandonAudioFocus.
   */
  private void requestAudioFocus() {
    AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    audioFocusState = am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
  }

  private void abandonAudioFocus() {
    if (audioFocusState == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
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

  private void unregisterScreenReceiver() {
    unregisterReceiver(screenStateReceiver);
  }

  private String getCaptureFilePath() {
    // The capture is keyed by the media's cache path plus .jpg, inside the ad's cache directory.
    return DiskCache.getFilePath(adPlayback.getMediaUrl(), adPlayback.getCacheScope()) + ".jpg";
  }

  /**
   * Sets the media source and prefetches the end-credit image into the ad's cache scope when it is
   * not cached yet; the download outcome is only logged. Link text from the ad fills adLabel and
   * sets hasLabelText.
   */
  private void startLoading() {
    videoView.setVideoUrl(adPlayback.resolveMediaUrl());
    final String endCreditImage = adPlayback.getEndCreditImage();
    if (!StringUtils.isEmpty(endCreditImage) && ! isFileCached(endCreditImage)) {
      AsyncExecutor.execute(new DownloadTask(adPlayback.getCacheScope(), new DownloadTask.DownloadListener() {
        @Override
        public void onComplete() {
          Logger.logDebug("Finished download: " + endCreditImage);
        }

        @Override
        public void onError(AdError result) {
          Logger.logDebug("Failed download: " + endCreditImage);
        }
      }), new String[]{endCreditImage});
    }
    if (!StringUtils.isEmpty(adPlayback.getLinkText())) {
      adLabel.setText(adPlayback.getLinkText());
      hasLabelText = true;
    }
  }

  /**
   * During end credits this shows the credits again and rewinds the video to 0 instead of playing
   * it. Otherwise, if the video is paused, it hides the credits and starts playback. The screen-on
   * flag and tracking are skipped while a cancel dialog is pending.
   */
  private void resumePlayback() {
    if (adPlayback != null && videoView != null) {
      if (endCredits) {
        showEndCredits();
        videoView.seekTo(0);
      } else if (!videoView.isPlaying()) {
        hideEndCredits();
        videoView.start();
        if (!cancelDialogShown) {
          keepScreenOn();
          // A saved time above zero means this start follows a pause, so a resume is tracked. At
          // zero it is the first start, and the play broadcast is sent. For example, a pause at
          // 4200 ms leads to recordResume.
          if (adPlayback.getPlaybackTime() > 0.0f) {
            adPlayback.recordResume();
          } else {
            AdBroadcastReceiver.sendActionBroadcast(this, broadcastId, "jp.obnotia.adgplayer.action.play");
          }
        }
      }
    }
  }

  /**
   * Keeps the screen awake, since the end credits cleared that flag, and restarts the video from
   * the beginning.
   */
  private void replay() {
    if (videoView != null) {
      keepScreenOn();
      videoView.restart();
    }
  }

  /**
   * Pause tracking is sent only if the video was actually playing, so repeated calls do not record
   * a second pause. During end credits the full duration is stored, otherwise the current
   * position, and onPrepared later seeks to that value.
   */
  private void saveVideoEvent() {
    if (adPlayback != null && videoView != null) {
      if (videoView.isPlaying()) {
        videoView.pause();
        adPlayback.recordPause();
      }
      if (endCredits) {
        adPlayback.setPlaybackTime(videoView.getDuration());
      } else {
        adPlayback.setPlaybackTime(videoView.getCurrentPosition());
      }
    }
  }

  private void keepScreenOn() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private void allowScreenOff() {
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Switches the overlay to its end state: the countdown and sound controls are hidden, the close
   * control and replay are shown, and the label appears only when link text exists. The background
   * is the end-credit image if hasEndCaptureImage finds it; otherwise the video view is pointed at
   * the stored frame capture and made visible.
   */
  private void showEndCredits() {
    allowScreenOff();
    endCredits = true;
    countdownText.setVisibility(View.INVISIBLE);
    soundContainer.setVisibility(View.INVISIBLE);
    // useDrawnClose true means the image failed or has not loaded, so the drawn cross is shown in
    // the same spot.
    if (useDrawnClose) {
      closeButton.setVisibility(View.INVISIBLE);
      closeIcon.setVisibility(View.VISIBLE);
    } else {
      closeButton.setVisibility(View.VISIBLE);
      closeIcon.setVisibility(View.INVISIBLE);
    }
    replayButton.setVisibility(View.VISIBLE);
    if (hasLabelText) {
      adLabel.setVisibility(View.VISIBLE);
    } else {
      adLabel.setVisibility(View.INVISIBLE);
    }
    if (hasEndCaptureImage()) {
      endCaptureView.setVisibility(View.VISIBLE);
      videoView.setDisplayMode(View.INVISIBLE);
    } else {
      endCaptureView.setVisibility(View.INVISIBLE);
      videoView.setLocalPath(DiskCache.getFilePath(getCaptureFilePath(), adPlayback.getCacheScope()));
      videoView.setDisplayMode(View.VISIBLE);
    }
  }

  /**
   * True when the end-credit URL is non-empty and the image is either already set or found on
   * disk, in which case it is decoded into endCaptureView now. False for an empty URL or a file
   * that is not cached yet.
   */
  private boolean hasEndCaptureImage() {
    boolean result = true;
    String imageUrl = adPlayback.getEndCreditImage();
    if (imageUrl != null && imageUrl.length() > 0) {
      if (cachedImageUrl != null) {
        // the image is already set on endCaptureView
      } else {
        String capturePath = DiskCache.getFilePath(imageUrl, adPlayback.getCacheScope());
        File captureFile = new File(capturePath);
        if (captureFile.exists()) {
          Bitmap bm = BitmapFactory.decodeFile(captureFile.getPath());
          endCaptureView.setImageBitmap(bm);
          cachedImageUrl = imageUrl;
        } else {
          result = false;
        }
      }
    } else {
      result = false;
    }
    return result;
  }

  /**
   * Restores the playback overlay, showing the countdown and sound controls and hiding every
   * end-credit view, including the capture shown by the video view.
   */
  private void hideEndCredits() {
    endCredits = false;
    countdownText.setVisibility(View.VISIBLE);
    soundContainer.setVisibility(View.VISIBLE);
    closeButton.setVisibility(View.INVISIBLE);
    closeIcon.setVisibility(View.INVISIBLE);
    replayButton.setVisibility(View.INVISIBLE);
    adLabel.setVisibility(View.INVISIBLE);
    endCaptureView.setVisibility(View.INVISIBLE);
    videoView.setDisplayMode(View.INVISIBLE);
  }

  /**
   * Buttons and volume are updated on every call, but the flag and mute tracking change only on a
   * real transition, so a call from onPrepared while already muted does not send a duplicate
   * event.
   */
  public void mute() {
    soundOnButton.setVisibility(View.VISIBLE);
    soundOffButton.setVisibility(View.INVISIBLE);
    videoView.setVolume(0.0f, 0.0f);
    if (muteState.isSoundEnabled()) {
      muteState.setSoundEnabled(false);
      adPlayback.recordMute();
    }
  }

  @Override
  public void onAvailable() {
  }

  @Override
  public void onCompleted() {
    // The duration feeds both the 100 percent report and the stored playback time used by later
    // seeks.
    int duration = videoView.getDuration();
    // Tracking and the completed broadcast happen only while the ad has not reached COMPLETE. A
    // duration of -1 means it is unknown, so the 100 percent report is skipped.
    if (adPlayback.isBefore(VideoEvent.COMPLETE)) {
      if (duration != -1) {
        adPlayback.reportProgress(duration, 100);
      }
      adPlayback.recordComplete();
      AdBroadcastReceiver.sendActionBroadcast(this, broadcastId, "jp.obnotia.adgplayer.action.completed");
    }
    adPlayback.setPlaybackTime(duration);
    // When no end-credit image is cached, the final frame is captured once and stored at the
    // capture path for showEndCredits to show; a failed write is only logged.
    if (!isFileCached(adPlayback.getEndCreditImage())) {
      String capturePath = getCaptureFilePath();
      if (!DiskCache.contains(capturePath, adPlayback.getCacheScope())) {
        Bitmap capture = videoView.captureFrame();
        if (!DiskCache.putBitmap(capturePath, adPlayback.getCacheScope(), capture)) {
          Logger.logError(AdError.CACHE_SERVICE_ERROR.toString());
        }
      }
    }
    showEndCredits();
  }

  /**
   * The dialog is dismissed here so it does not outlive the window. Clearing the ad references
   * afterwards means any later callback would find them null.
   */
  @Override
  protected void onDestroy() {
    unregisterScreenReceiver();
    if (videoView != null) {
      videoView.release();
    }
    if (cancelDialog != null) {
      cancelDialog.dismiss();
      cancelDialog = null;
    }
    super.onDestroy();
    adPlayback = null;
    muteState = null;
    adConfig = null;
  }

  /**
   * Any player error is reported as code 9999, and the screen closes.
   */
  @Override
  public void onError() {
    reportErrorAndFinish(new RewardError(9999, AdError.UNSPECIFIED));
  }

  /**
   * resumed is cleared first so the unlock receiver cannot restart playback while the screen is in
   * the background; the position is saved for onPrepared to restore.
   */
  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
    saveVideoEvent();
    abandonAudioFocus();
    allowScreenOff();
  }

  /**
   * Covers a dialog flag restored after recreation, when the dialog object itself no longer
   * exists: the first playback update pauses the video and recreates the dialog. While a dialog
   * exists, showCancelDialog does nothing.
   */
  @Override
  public void onPlayUpdate() {
    if (cancelDialogShown) {
      videoView.pause();
      showCancelDialog();
    }
  }

  /**
   * Applies the stored sound choice, then seeks to the saved position so playback continues where
   * it stopped. For example, a saved 12500 ms seeks to 12500.
   */
  @Override
  public void onPrepared() {
    if (muteState.isSoundEnabled()) {
      unmute();
    } else {
      mute();
    }
    videoView.seekTo((int) adPlayback.getPlaybackTime());
  }

  /**
   * Stores the position and shows the whole seconds left, truncated. For example, max 30000 and
   * cur 12400 give 17. Each callback advances tracking by at most one milestone: impression and
   * start after the first second, then above 25, 50 and 75 percent. For example, cur 8000 of 30000
   * gives f of about 0.267, which records the first quartile when the state is START.
   */
  @Override
  public void onProgress(int cur, int max) {
    float f = (float) cur / (float) max;
    adPlayback.setPlaybackTime(cur);
    if (max > 0) {
      int countSeconds = (max - cur) / 1000;
      countdownText.setText(new Integer(countSeconds).toString());
    }
    VideoEvent status = adPlayback.getState();
    // compareTo uses VideoEvent's own ordering, so any state ordered before START counts as not
    // started yet.
    if (status.compareTo(VideoEvent.START) < 0 && cur > 1000) {
      adPlayback.recordImpression();
      adPlayback.recordStart();
    } else if (status == VideoEvent.START && f > 0.25) {
      adPlayback.recordFirstQuartile();
    } else if (status == VideoEvent.FIRST_QUARTILE && f > 0.5) {
      adPlayback.recordMidpoint();
    } else if (status == VideoEvent.MIDPOINT && f > 0.75) {
      adPlayback.recordThirdQuartile();
    }
    // The integer percent is truncated, so 0.267 is reported as 26; reports stop once the ad is
    // COMPLETE.
    if (status != VideoEvent.COMPLETE) {
      adPlayback.reportProgress(cur, (int) (f * 100));
    }
  }

  /**
   * A replay records a rewind and brings back the playback overlay; the tracking state is not
   * reset here.
   */
  @Override
  public void onReplayStart() {
    adPlayback.recordRewind();
    hideEndCredits();
  }

  /**
   * Repeats onCreate's restore and rebinds adPlayback and muteState to the restored payload. It
   * runs after onCreate, so the flags onCreate read are set again from the same bundle.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    adConfig = (AdPayload) savedInstanceState.getSerializable("jp.obnotia.adgplayer.AdConfigurationKey");
    broadcastId = savedInstanceState.getLong("jp.obnotia.adgplayer.AdBroadcastIdentifier");
    endCredits = savedInstanceState.getBoolean("jp.obnotia.adgplayer.EndCredits");
    cancelDialogShown = savedInstanceState.getBoolean("jp.obnotia.adgplayer.CancelDialogKey");
    if (adConfig != null) {
      adPlayback = adConfig.getAdData();
      muteState = adConfig.getAdResponse();
    }
  }

  /**
   * Focus is requested before anything else. Playback resumes only if the resume broadcast was
   * sent; otherwise an error is logged and resumed stays false. While the screen is off, the
   * unlock receiver resumes playback instead.
   */
  @Override
  protected void onResume() {
    requestAudioFocus();
    super.onResume();
    if (!AdBroadcastReceiver.sendActionBroadcast(this, broadcastId, "jp.obnotia.adgplayer.action.resume")) {
      Logger.logError(AdError.UNSPECIFIED.toString());
    } else {
      resumed = true;
      if (!screenOff) {
        resumePlayback();
      }
    }
  }

  /**
   * Writes the same four keys that onCreate and onRestoreInstanceState read back.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("jp.obnotia.adgplayer.AdConfigurationKey", adConfig);
    outState.putLong("jp.obnotia.adgplayer.AdBroadcastIdentifier", broadcastId);
    outState.putBoolean("jp.obnotia.adgplayer.EndCredits", endCredits);
    outState.putBoolean("jp.obnotia.adgplayer.CancelDialogKey", cancelDialogShown);
  }

  /**
   * Mirror of mute: buttons and volume always change, while the flag and unmute tracking change
   * only when sound was off.
   */
  public void unmute() {
    soundOnButton.setVisibility(View.INVISIBLE);
    soundOffButton.setVisibility(View.VISIBLE);
    videoView.setVolume(1.0f, 1.0f);
    if (! muteState.isSoundEnabled()) {
      muteState.setSoundEnabled(true);
      adPlayback.recordUnmute();
    }
  }

  /**
   * GradientDrawable that can also draw a mark over its shape; MARK_CROSS is the only mark, and
   * the default type of -1 draws nothing extra.
   */
  private class ControlDrawable extends GradientDrawable {
    private static final int MARK_CROSS = 0;
    private int markType = -1;
    private int markColor;
    private int markStrokeWidth;

    @Override
    @TargetApi(21)
    public void draw(Canvas canvas) {
      super.draw(canvas);
      if (markType == MARK_CROSS) {
        // The cross spans the middle third of the canvas. For a 70 by 70 canvas the third is 23,
        // so strokes run from (23,23) to (47,47) and from (47,23) to (23,47).
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        int thirdWidth = w / 3;
        int thirdHeight = h / 3;
        int x1 = thirdWidth;
        int y1 = thirdHeight;
        int x2 = x1;
        int y2 = h - thirdHeight;
        int x3 = w - x1;
        int y3 = thirdHeight;
        int x4 = w - x1;
        int y4 = h - thirdHeight;

        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x4, y4);
        path.moveTo(x3, y3);
        path.lineTo(x2, y2);
        path.close();

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(markColor);
        p.setStrokeWidth(markStrokeWidth);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(path, p);
      }
    }

    /**
     * Takes effect on the next draw; the stroke width is in pixels.
     */
    public void setMark(int markType, int markColor, int markStrokeWidth) {
      this.markType = markType;
      this.markColor = markColor;
      this.markStrokeWidth = markStrokeWidth;
    }
  }

}
