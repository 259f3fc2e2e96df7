/*
 * showRateDialog posts to the UI thread, so any thread may call it. Only the positive button
 * reaches rate, which builds the store page from the running app's package name.
 */
package jp.renriria.Social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import jp.renriria.StrangeEscape.R;

/**
 * Asks for a review, and opens the app's store page.
 */
public class RateApp {
    static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    public static void showRateDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.rate_message)
                        .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                rate(activity);
                            }
                        })
                        .setNegativeButton(R.string.rate_no, null)
                        .show();
            }
        });
    }

    public static void rate(Activity activity) {
        // The package name is appended after the id= query key. If no app handles ACTION_VIEW,
        // startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + activity.getPackageName())));
    }
}
