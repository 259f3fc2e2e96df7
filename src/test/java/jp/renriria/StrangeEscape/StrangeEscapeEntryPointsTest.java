/*
 * Exercises the static entry points that StrangeEscape offers the game code, on an activity
 * launched through StrangeEscapeTest.launch: optional ads, the native rect ad, web and Twitter
 * intents, the review popup, the progress indicator, the hint alert, storage permission and Flurry
 * events. After most calls the tests idle the main looper so that any work queued on the main
 * thread has run before views, dialogs or started activities are checked. setUp takes the banner
 * and the rect ad from fixed child positions of the content frame, in the stacking order that
 * StrangeEscapeTest checks at launch.
 */
package jp.renriria.StrangeEscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryEventRecordStatus;

import jp.renriria.Advertising.Providers.FlurryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.TwitterStandInActivity;

@RunWith(RobolectricTestRunner.class)
public class StrangeEscapeEntryPointsTest {
    private StrangeEscape game;
    private View banner;
    private View rect;

    @Before
    public void setUp() {
        game = StrangeEscapeTest.launch().get();
        // Clears dialogs recorded during launch, such as the startup popup, so
        // getLatestAlertDialog returns only dialogs the test opened.
        ShadowAlertDialog.reset();
        ViewGroup frame = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // Child 2 is the native banner and child 3 the rect ad.
        banner = frame.getChildAt(2);
        rect = frame.getChildAt(3);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button and then lets the resulting main-thread work run.
     */
    private static void close(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void optionalAdsHideTheBannerUntilClosed() {
        StrangeEscape.showOptionalAdRank();
        idle();
        // While an optional ad dialog is open the banner is INVISIBLE, and closing the dialog
        // makes it VISIBLE again.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        close(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, banner.getVisibility());

        StrangeEscape.showIMobileOptionalAd();
        idle();
        // The i-mobile variant is recognised by its dialog title.
        assertEquals("i-mobile optional ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        close(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, banner.getVisibility());

        ShadowAlertDialog.reset();
        StrangeEscape.showOptionalAd(1);
        idle();
        // showOptionalAd(1) opens no dialog, while showOptionalAd(3) opens one that hides the
        // banner like the others.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        StrangeEscape.showOptionalAd(3);
        idle();
        assertEquals(View.INVISIBLE, banner.getVisibility());
        close(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void rectAdIsShownByCountAndPlacedByTheFrame() {
        StrangeEscape.showOptionalNativeRectAd(true, 3);
        idle();
        // With the flag true, a count of 3 shows the rect ad and 4 hides it; with the flag false
        // and a count of 6 it stays GONE.
        assertEquals(View.VISIBLE, rect.getVisibility());
        StrangeEscape.showOptionalNativeRectAd(true, 4);
        idle();
        assertEquals(View.GONE, rect.getVisibility());
        StrangeEscape.showOptionalNativeRectAd(false, 6);
        idle();
        assertEquals(View.GONE, rect.getVisibility());

        int screenWidth = ((View) rect.getParent()).getWidth();
        // A window half as wide as the screen makes the expected scale 2: width 150, height 125
        // and y 100 become 300, 250 and a top margin of 200.
        StrangeEscape.setWindowSize(screenWidth / 2f, 480);
        StrangeEscape.updateNativeRectAdsFrame(0, 100, 150, 125);
        idle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rect.getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(250, params.height);
        assertEquals(200, params.topMargin);
    }

    @Test
    public void urlsAndTweetsStartTheirIntents() throws Exception {
        StrangeEscape.launchWebView("https://www.example.com/");
        assertEquals("https://www.example.com/", shadowOf(game).getNextStartedActivity().getDataString());
        StrangeEscape.launchTwitterWithMessage("I escaped!");
        // The message is form-encoded in the query string: the space becomes "+" and "!" becomes
        // "%21".
        assertEquals("https://twitter.com/intent/tweet?text=I+escaped%21", shadowOf(game).getNextStartedActivity().getDataString());

        File image = new File(game.getFilesDir(), "shot.png");
        // An empty file is enough here, because only its path is turned into a content URI.
        new FileOutputStream(image).close();
        StrangeEscape.launchTwitterWithImage("I escaped!", image.getPath());
        // The started intent carries the send intent under EXTRA_INTENT, and that send intent
        // holds the image stream.
        Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A path under getFilesDir maps to the app's fileprovider authority with a "files"
        // segment.
        assertEquals("content://jp.renriria.StrangeEscape.fileprovider/files/shot.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        StrangeEscape.oauthLaunchTwitterWithImage("I escaped!", image.getPath());
        Intent signIn = shadowOf(game).getNextStartedActivity();
        assertEquals(TwitterStandInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("I escaped!", signIn.getStringExtra(TwitterStandInActivity.EXTRA_TEXT));
        // A cancelled sign-in shows no toast, while an OK result shows "Tweet posted".
        shadowOf(game).receiveResult(signIn, android.app.Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        StrangeEscape.oauthLaunchTwitterWithMessage("I escaped!");
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
        assertEquals("Tweet posted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewPopupsYesOpensTheStorePage() {
        StrangeEscape.showReviewPopup();
        idle();
        close(ShadowAlertDialog.getLatestAlertDialog());
        // The popup's positive button opens the Play store page for the package, and showReview
        // opens the same page with no dialog to press.
        assertEquals("https://play.google.com/store/apps/details?id=jp.renriria.StrangeEscape",
                shadowOf(game).getNextStartedActivity().getDataString());
        StrangeEscape.showReview();
        assertEquals("https://play.google.com/store/apps/details?id=jp.renriria.StrangeEscape",
                shadowOf(game).getNextStartedActivity().getDataString());
    }

    @Test
    public void indicatorShowsAndHides() {
        ShadowDialog.reset();
        // Hiding before any show must not create a dialog.
        StrangeEscape.hideIndicator();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        StrangeEscape.showIndicator();
        idle();
        // The dialog that showIndicator opened is the one the later hideIndicator must dismiss.
        Dialog indicator = ShadowDialog.getLatestDialog();
        assertTrue(indicator.isShowing());
        StrangeEscape.hideIndicator();
        idle();
        assertFalse(indicator.isShowing());
    }

    @Test
    public void hintAlertShowsTheHint() {
        // The hint file need not exist; the dialog title carries the hint number.
        StrangeEscape.showHintAlert(new File(game.getFilesDir(), "hint3.png").getPath(), 3);
        idle();
        assertEquals("Hint 3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void storagePermissionIsAskedOnceAndOnlyCode999WithAGrantCounts() {
        // Without a grant the check fails and a request is made for WRITE_EXTERNAL_STORAGE.
        assertFalse(StrangeEscape.permissionCheckExternalStorage());
        assertTrue(StrangeEscape.requestPermissionExternalStorage());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);

        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Four results in turn: denied with 999, granted with 998, empty with 999, granted with
        // 999; only the last one should log true.
        game.onRequestPermissionsResult(999, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        game.onRequestPermissionsResult(998, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        game.onRequestPermissionsResult(999, permissions, new int[0]);
        game.onRequestPermissionsResult(999, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        StringBuilder results = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StrangeEscape")) {
            // Each log line starting with onRequestPermissionsResult is reduced to whether it ends
            // with "true", in log order.
            if (item.msg.startsWith("onRequestPermissionsResult")) {
                results.append(item.msg.endsWith("true")).append(' ');
            }
        }
        assertEquals("false false false true ", results.toString());

        // After the grant the check passes and a second request returns false.
        shadowOf(game).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(StrangeEscape.permissionCheckExternalStorage());
        assertFalse(StrangeEscape.requestPermissionExternalStorage());
    }

    @Test
    public void flurryEventsAreRecorded() {
        StrangeEscape.reportFlurryWithGameCount(3);
        StrangeEscape.reportFlurryWithEvent("CLEAR");
        // After the two static reports, a direct FlurryHelper report of CLEAR is expected to
        // return kFlurryEventRecorded.
        assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, FlurryHelper.reportFlurryWithEvent("CLEAR"));
    }
}
