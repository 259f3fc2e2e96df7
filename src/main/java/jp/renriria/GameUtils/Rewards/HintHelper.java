package jp.renriria.GameUtils.Rewards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Shows one of the game's hints: the hint image the game saved at a path, titled with its number.
 */
public class HintHelper {
    public static void showHintAlert(final Activity activity, final String path, final int id) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView image = new ImageView(activity);
                image.setImageBitmap(BitmapFactory.decodeFile(path));
                new AlertDialog.Builder(activity)
                        .setTitle("Hint " + id)
                        .setView(image)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * A hint is a dialog, so no activity result comes back for it.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
