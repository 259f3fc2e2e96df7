/*
 * Relays reward ad events between the player screen and the ad object through the app's local
 * broadcast bus. Static helpers send intents that carry an action string and a long ad key. Each
 * receiver registers for one shared filter of all known actions. It drops intents whose key
 * differs from its own broadcastId and maps each remaining action to a call on its RewardAd.
 * Events reach an instance only between register and unregister; unregister clears the stored
 * context, so a second call does nothing.
 */
package com.nordelin.ads.reward;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.vamp.cache.Logger;
import com.nordelin.vamp.request.AdError;

// AdBroadcastReceiver
public class AdBroadcastReceiver extends BroadcastReceiver {
    //region Constants, ivars
    static final String ACTION_SOURCE_FAILURE = "com.nordelin.action.reward.failed";
    static final String ACTION_SOURCE_COMPLETED = "com.nordelin.action.reward.completed";
    static final String ACTION_SOURCE_CLOSE = "com.nordelin.action.reward.close";
    static final String ACTION_SOURCE_CANCEL = "com.nordelin.action.reward.cancel";
    static final String EXTRA_SOURCE_ERROR = "com.nordelin.vamp.ads.reward.err";
    static final String EXTRA_SOURCE_AD_ID = "com.nordelin.ads.AdManagerBroadcastIdentifier";
    static final String ACTION_STRING_PLAY = "com.nordelin.action.reward.play";
    static final String ACTION_STRING_RESUME = "com.nordelin.action.reward.resume";
    static final String ACTION_STRING_CLICK = "com.nordelin.action.reward.click";
    static final String ACTION_STRING_REPLAY = "com.nordelin.action.reward.replay";
    static final String ACTION_STRING_UNMUTE = "com.nordelin.action.reward.unmute";
    static final String ACTION_STRING_MUTE = "com.nordelin.action.reward.mute";
    /**
     * Static and shared by every instance, since all receivers listen for the same action set.
     */
    private static IntentFilter actionFilter;
    private final RewardAd ad;
    private final long broadcastId;
    private Context appContext;
    //endregion

    //region Construction and destruction
    public AdBroadcastReceiver(RewardAd ad, long broadcastId) {
        this.ad = ad;
        this.broadcastId = broadcastId;
        // Assigning here ensures register, which reads the field directly, has a non-null filter
        // once any instance exists.
        actionFilter = AdBroadcastReceiver.buildActionFilter();
    }

    /**
     * Only the first call builds the filter; later calls return that same object, so actions added
     * elsewhere would apply to all receivers.
     */
    public static IntentFilter buildActionFilter() {
        if (actionFilter == null) {
            actionFilter = new IntentFilter();

            actionFilter.addAction(ACTION_STRING_PLAY);
            actionFilter.addAction(ACTION_SOURCE_COMPLETED);
            actionFilter.addAction(ACTION_SOURCE_CLOSE);
            actionFilter.addAction(ACTION_SOURCE_CANCEL);

            actionFilter.addAction(ACTION_SOURCE_FAILURE); // Failure while loading or playing.

            actionFilter.addAction(ACTION_STRING_CLICK);
            actionFilter.addAction(ACTION_STRING_REPLAY);
            actionFilter.addAction(ACTION_STRING_UNMUTE);
            actionFilter.addAction(ACTION_STRING_MUTE);
            actionFilter.addAction(ACTION_STRING_RESUME);

        }

        return actionFilter;
    }
    //endregion

    //region Sending. Helpers, ...
    public static boolean sendFailedBroadcast(Context context, long broadcastKey, RewardError error) {
        // The error object rides as a Serializable extra; onReceive casts it back to RewardError.
        Intent broadcast = new Intent(ACTION_SOURCE_FAILURE);

        broadcast.putExtra(EXTRA_SOURCE_AD_ID, broadcastKey);
        broadcast.putExtra(EXTRA_SOURCE_ERROR, error);

        // The result is true only if at least one registered receiver matched the action.
        return LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(broadcast);
    }

    /**
     * The action is not checked here, so an action outside the filter reaches no receiver of this
     * class.
     */
    public static boolean sendActionBroadcast(Context context, long broadcastKey, String action) {
        Intent broadcast = new Intent(action);

        broadcast.putExtra(EXTRA_SOURCE_AD_ID, broadcastKey);
        return LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(broadcast);
    }

    public void register(Context context) {
        // Kept so unregister can reach the same LocalBroadcastManager instance without a
        // caller-supplied context.
        this.appContext = context.getApplicationContext();

        try {
            // Failures are logged rather than thrown, and appContext stays set, so unregister
            // still runs its attempt.
            LocalBroadcastManager.getInstance(this.appContext).registerReceiver(this, actionFilter);
        } catch (Exception err) {
            Logger.logError(AdError.UNSPECIFIED, err);
        }
    }

    public void unregister() {
        if (this.appContext != null) {
            try {
                LocalBroadcastManager.getInstance(this.appContext).unregisterReceiver(this);
            } catch (Exception e) {
                //Ignore - is better if this exception is caught because the receiver may be not registered.
            }
            // Cleared so repeated unregister calls skip the manager entirely.
            this.appContext = null;
        }
    }
    //endregion

    //region BroadcastReceiver
    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.ad != null) {
            // A missing key yields -1, which never equals the positive ids RewardAd generates.
            long thisBroadcastId = intent.getLongExtra(EXTRA_SOURCE_AD_ID, -1);
            // Several receivers can be registered at once, one per placement, so the key picks the
            // matching ad.
            if (this.broadcastId == thisBroadcastId) {
                String action = intent.getAction();

                if (ACTION_STRING_PLAY.equals(action)) {
                    this.ad.notifyPlay();
                } else if (ACTION_SOURCE_COMPLETED.equals(action)) {
                    this.ad.notifyCompleted();
                } else if (ACTION_SOURCE_CLOSE.equals(action)) {
                    // Close and cancel both end in notifyClosed, passing canceled as false here
                    // and true for cancel.
                    this.ad.notifyClosed(false);
                } else if (ACTION_SOURCE_CANCEL.equals(action)) {
                    this.ad.notifyClosed(true);
                } else if (ACTION_SOURCE_FAILURE.equals(action)) {
                    // If the extra is absent, null is passed to fail and reaches the listener as a
                    // null error.
                    RewardError errorSrc = (RewardError) intent.getSerializableExtra(EXTRA_SOURCE_ERROR);
                    this.ad.fail(errorSrc);
                } else if (ACTION_STRING_CLICK.equals(action)) {
                    this.ad.notifyClick();
                } else if (ACTION_STRING_REPLAY.equals(action)) {
                    this.ad.notifyReplay();
                } else if (ACTION_STRING_UNMUTE.equals(action)) {
                    this.ad.notifyUnmute();
                } else if (ACTION_STRING_MUTE.equals(action)) {
                    this.ad.notifyMute();
                } else if (ACTION_STRING_RESUME.equals(action)) {

                }
            }
        }
    }
    //endregion
}
