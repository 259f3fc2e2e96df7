/*
 * Keeps the launching activity in a static field between launchTwitter and onActivityResult. For
 * the toast to appear, the host activity must forward its onActivityResult here, and a later
 * launch replaces the stored activity.
 */
package jp.renriria.GameUtils.Rewards;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import jp.renriria.StrangeEscape.R;
import standin.TwitterStandInActivity;

/**
 * Tweets through Twitter's sign-in (its stand-in here), which answers through onActivityResult;
 * a tweet that went out is confirmed to the player.
 */
public class TwitterRewardHelper {
    /**
     * The request code onActivityResult matches on; results with other codes are ignored and leave
     * launcher set.
     */
    static final int REQUEST_TWEET = 140;
    private static Activity launcher;

    public static void launchTwitter(Activity activity, String message) {
        launchTwitter(activity, message, null);
    }

    public static void launchTwitter(Activity activity, String message, String path) {
        launcher = activity;
        activity.startActivityForResult(new Intent(activity, TwitterStandInActivity.class)
                .putExtra(TwitterStandInActivity.EXTRA_TEXT, message)
                .putExtra(TwitterStandInActivity.EXTRA_IMAGE, path), REQUEST_TWEET);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TWEET && resultCode == Activity.RESULT_OK && launcher != null) {
            Toast.makeText(launcher, R.string.tweet_posted, Toast.LENGTH_SHORT).show();
            // Cleared after the toast, so a repeated result can't toast a second time and the
            // activity is no longer referenced.
            launcher = null;
        }
    }
}
