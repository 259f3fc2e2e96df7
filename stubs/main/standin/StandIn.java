/*
 * Stand-in for the outside services the game's helpers hand on to, none of which can be had
 * here: the ad networks (nend, Heyzap, AdRank, i-mobile, the native banner and rect ads) and the
 * incentive ad network. An ad is a visible placeholder that names its service: a dialog with a
 * Close button that calls back, or a view.
 */
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class StandIn {
    /**
     * Shows the service's ad as a dialog; Close dismisses it and runs onClose, which may be null.
     */
    public static AlertDialog showDialog(Activity activity, String service, final Runnable onClose) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(service)
                .setMessage(service + " (stand-in ad)")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (onClose != null) {
                            onClose.run();
                        }
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * A view that stands for the service's ad: its name, dark on a light frame.
     */
    public static TextView view(Context context, String service) {
        TextView view = new TextView(context);
        view.setText(service + " (stand-in ad)");
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.rgb(255, 224, 130));
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
