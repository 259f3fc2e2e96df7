package jp.renriria.Social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Opens a URL, and shares to Twitter through its web tweet page or, with an image, through the
 * apps that take one.
 */
public class ShareUtils {
    static final String TWEET_URL = "https://twitter.com/intent/tweet?text=";

    public static void launchUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void launchTwitterWithMessage(Activity activity, String message) {
        try {
            launchUrl(activity, TWEET_URL + URLEncoder.encode(message, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The image file goes out through the app's FileProvider, readable by the app chosen.
     */
    public static void launchTwitterWithImage(Activity activity, String message, String path) {
        Uri image = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_TEXT, message)
                .putExtra(Intent.EXTRA_STREAM, image)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, "Twitter"));
    }
}
