/*
 * Starts the StrangeEscape activity and calls its static entry points one after another. After
 * each call it prints what the shadows recorded: the latest AlertDialog's title and message,
 * visibility and layout of two views in the content frame, started intents, toasts, log lines and
 * a returned status. Dialogs are closed through their positive button and the shadow's record is
 * reset, and started intents are popped from the activity's shadow. This way each check sees only
 * what the latest call produced. Since the entry points are static, the game field only gives
 * access to the activity's views, files and shadow.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import jp.renriria.Advertising.Providers.FlurryHelper;
import jp.renriria.StrangeEscape.StrangeEscape;

/**
 * Launches the game app and calls each entry point as the C++ game would, printing what each did.
 * Run it with: mvn -q test -Dtest=StrangeEscapeEntryPoints
 */
@RunWith(RobolectricTestRunner.class)
public class StrangeEscapeEntryPoints {
    private StrangeEscape game;

    @Test
    public void run() throws Exception {
        game = Robolectric.buildActivity(StrangeEscape.class).setup().get();
        // closeDialog needs a showing AlertDialog; with none, getLatestAlertDialog returns null
        // and the shadow lookup fails.
        closeDialog("startup popup");
        // The views are picked by position in the first child of the content view: index 2 is read
        // as the banner and index 3 as the native rect, so a change in child order changes what
        // these checks read.
        ViewGroup frame = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        View banner = frame.getChildAt(2);
        View rect = frame.getChildAt(3);
        StrangeEscape.setWindowSize(640, 960);
        StrangeEscape.onSceneEnter(1);
        idle();

        StrangeEscape.showOptionalAdRank();
        idle();
        System.out.println("showOptionalAdRank: banner visible " + (banner.getVisibility() == View.VISIBLE));
        closeDialog("showOptionalAdRank");
        System.out.println("  after close: banner visible " + (banner.getVisibility() == View.VISIBLE));
        StrangeEscape.showOptionalAd(3);
        idle();
        closeDialog("showOptionalAd(3)");
        StrangeEscape.showIMobileOptionalAd();
        idle();
        closeDialog("showIMobileOptionalAd");
        System.out.println("  after close: banner visible " + (banner.getVisibility() == View.VISIBLE));

        StrangeEscape.showOptionalNativeRectAd(true, 3);
        StrangeEscape.updateNativeRectAdsFrame(0, 200, 300, 250);
        idle();
        // The printout shows where the four frame numbers ended up in the rect's layout params as
        // width, height and top margin.
        System.out.println("showOptionalNativeRectAd(true, 3) + updateNativeRectAdsFrame: rect visible "
                + (rect.getVisibility() == View.VISIBLE) + ", " + rect.getLayoutParams().width + "x"
                + rect.getLayoutParams().height + " px at top margin " + ((ViewGroup.MarginLayoutParams) rect.getLayoutParams()).topMargin);

        StrangeEscape.launchWebView("https://www.example.com/");
        started("launchWebView");
        StrangeEscape.launchTwitterWithMessage("I escaped!");
        started("launchTwitterWithMessage");
        File shot = new File(game.getFilesDir(), "shot.png");
        // Creates an empty file so the image path given to the Twitter calls and showHintAlert
        // names an existing file.
        new FileOutputStream(shot).close();
        StrangeEscape.launchTwitterWithImage("I escaped!", shot.getPath());
        Intent chooser = started("launchTwitterWithImage");
        // The image share is started as a chooser; the inner intent under EXTRA_INTENT carries the
        // image as EXTRA_STREAM.
        System.out.println("  image: " + ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        StrangeEscape.oauthLaunchTwitterWithMessage("I escaped!");
        // receiveResult hands RESULT_OK with no data to the activity's onActivityResult for the
        // popped intent, as if the started screen had returned; the toast that follows is printed
        // next.
        shadowOf(game).receiveResult(started("oauthLaunchTwitterWithMessage"), Activity.RESULT_OK, null);
        System.out.println("  result: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        StrangeEscape.oauthLaunchTwitterWithImage("I escaped!", shot.getPath());
        shadowOf(game).receiveResult(started("oauthLaunchTwitterWithImage"), Activity.RESULT_OK, null);

        StrangeEscape.showReviewPopup();
        idle();
        closeDialog("showReviewPopup");
        // The review popup's positive button starts an activity, printed with an indented label
        // under showReviewPopup.
        started("  YES");
        StrangeEscape.showReview();
        started("showReview");

        StrangeEscape.showIndicator();
        idle();
        // The indicator dialog is held, so hideIndicator's effect is checked on that same object.
        Dialog indicator = ShadowDialog.getLatestDialog();
        System.out.println("showIndicator: showing " + indicator.isShowing());
        StrangeEscape.hideIndicator();
        idle();
        System.out.println("hideIndicator: showing " + indicator.isShowing());

        StrangeEscape.showHintAlert(shot.getPath(), 3);
        idle();
        closeDialog("showHintAlert");

        System.out.println("permissionCheckExternalStorage: " + StrangeEscape.permissionCheckExternalStorage());
        System.out.println("requestPermissionExternalStorage: " + StrangeEscape.requestPermissionExternalStorage());
        // The permission result is delivered straight to the activity as granted, with request
        // code 999. Afterward, only log lines under tag StrangeEscape that begin with
        // onRequestPermissionsResult are printed.
        game.onRequestPermissionsResult(999, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StrangeEscape")) {
            if (item.msg.startsWith("onRequestPermissionsResult")) {
                System.out.println("  to the game: " + item.msg);
            }
        }

        StrangeEscape.reportFlurryWithGameCount(3);
        StrangeEscape.reportFlurryWithEvent("CLEAR");
        // FlurryHelper is called directly with the same event name, and its return value is
        // printed.
        System.out.println("reportFlurryWithEvent: Flurry's status for the event: " + FlurryHelper.reportFlurryWithEvent("CLEAR"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void closeDialog(String call) {
        // Fails when no AlertDialog has been shown since the last reset; the message part is left
        // blank when the dialog has none.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(call + ": dialog \"" + shadowOf(dialog).getTitle() + "\" "
                + (shadowOf(dialog).getMessage() != null ? shadowOf(dialog).getMessage() : "") + " - closing");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Reset clears the shadow's record of the latest dialog, so a later closeDialog cannot
        // pick up this one again.
        ShadowAlertDialog.reset();
    }

    private Intent started(String call) {
        // Pops the next started intent from the activity's shadow. The printout uses the data
        // string if there is one, else the target class name, else nothing.
        Intent intent = shadowOf(game).getNextStartedActivity();
        System.out.println(call + ": started " + intent.getAction() + " "
                + (intent.getDataString() != null ? intent.getDataString() : intent.getComponent() != null ? intent.getComponent().getClassName() : ""));
        return intent;
    }
}
