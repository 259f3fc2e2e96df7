/*
 * Robolectric tests of the reward player, driven either by a real load through StubAdServer or by
 * start, which parses a VAST document locally and launches RewardAdActivity directly. setUp's
 * receiver records the last dot-separated part of each local broadcast action, so tests can assert
 * sequences such as resume, play, completed, close. Host.play moves the main looper's clock
 * forward, letting the 4000 ms clip reach its end without real waiting.
 */
package com.nordelin.ads.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.nordelin.vamp.cache.DiskCache;
import com.nordelin.vamp.request.AdError;
import com.nordelin.vamp.request.AdSize;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import adserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class RewardAdActivityTest {
    private static final String IMAGE_URL = "http://cdn.ads.example/end_credit.png";
    private Application app;
    private String media;
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        media = new File(app.getCacheDir(), "ad.mp4").getPath();
        // MediaInfo(4000, 0) is a 4000 ms clip with no preparation delay, so Host.play(5000)
        // always passes its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(4000, 0));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so an action ending in .close is
                // recorded as close.
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, AdBroadcastReceiver.buildActionFilter());
    }

    /** The player as RewardAd starts it, for an ad whose media is the local file. */
    private ActivityController<RewardAdActivity> start(String endImage) {
        // parsed.get(0) is read right after loadXml returns, so this expects loadXml to call
        // onAdLoaded before returning.
        final List<VastAd> parsed = new ArrayList<>();
        new VastParser(new VastParser.Callback() {
            @Override public void onLoadError(AdError error) { }
            @Override public void onAdLoaded(AdSize config, VastAd ad) { parsed.add(ad); }
            @Override public URL resolveWrapperUrl(URL url) { return url; }
        }).loadXml("<VAST><Ad id=\"a\"><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">http://cdn.ads.example/ad.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives><Extensions><Extension type=\"apv_extension\">"
                + "<Resource type=\"end_credit_image\">" + endImage + "</Resource></Extension></Extensions></InLine></Ad></VAST>");
        VastAd ad = parsed.get(0);
        // Set by hand to what a load would give: the scope that DiskCache keys the end image under
        // in the end-card test, and the local file registered in setUp.
        ad.setCacheScope("placement-show");
        ad.setMediaUrl(media);
        Intent intent = new Intent(app, RewardAdActivity.class)
                .putExtra("AD_CONFIGURATION", new AdPayload(ad, new AdSize()))
                .putExtra(AdBroadcastReceiver.EXTRA_SOURCE_AD_ID, 7L);
        return Robolectric.buildActivity(RewardAdActivity.class, intent).setup();
    }

    /**
     * Reads a private view field of RewardAdActivity by name through reflection, so renaming that
     * field breaks these tests at run time, not at compile time.
     */
    private static View view(Activity activity, String name) throws Exception {
        Field field = RewardAdActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (View) field.get(activity);
    }

    @Test
    public void showPlaysTheAdToTheEndAndCloses() throws Exception {
        StubAdServer server = new StubAdServer(new File("examples/adserver"));
        // The SDK's HTTP requests go through the server, whose recorded request lines later checks
        // look up.
        server.useAsHttpProxy();
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Host listener = new Host();
            RewardAdManager manager = new RewardAdManager(host, "placement-show", listener,
                    RewardAdManagerTest.wrapperVast("http://ads.example/vast.xml"));
            listener.waitFor("onAdStockOK placement-show");
            manager.load();
            listener.waitFor("onReady placement-show");
            String cached = DiskCache.getFilePath("http://cdn.ads.example/media/ad.mp4", "placement-show");
            // The load cached the media under a path that DiskCache derives from its URL and
            // scope, so that path needs its own media info before the player opens it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(4000, 0));

            manager.showReward(host);
            RewardAdActivity player = Robolectric.buildActivity(RewardAdActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup().get();
            Host.play(5000);
            // Waits for the complete tracking request to reach the server before closing, so the
            // close can't overtake it.
            Host.waitUntil(() -> server.requests().contains("GET http://track.ads.example/complete"));
            view(player, "closeOverlay").performClick();
            listener.waitFor("onClose false");
            assertEquals("[onAdStockOK placement-show, onReady placement-show, onPlay, onCompleted, onClose false]",
                    listener.calls.toString());
            assertTrue(player.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void backIsIgnoredUntilCompletionThenCloses() {
        RewardAdActivity player = start("").get();
        // At 1500 ms of the 4000 ms clip, back neither finishes the player nor opens a dialog,
        // since no cancel meta-data is set in this test.
        Host.play(1500);
        player.onBackPressed();
        assertFalse(player.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 1500 + 3000 ms passes the 4000 ms end, after which back closes the player; idle lets the
        // finish and the close broadcast run.
        Host.play(3000);
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        assertEquals("[resume, play, completed, close]", actions.toString());
    }

    @Test
    public void cancelDialogFollowsTheHostsMetaData() throws Exception {
        Bundle metaData = new Bundle();
        // With this application meta-data set to true, back during play asks for confirmation
        // instead of being ignored.
        metaData.putBoolean("appvadorvamp_cancel_enable", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        RewardAdActivity player = start("").get();
        Host.play(1500);

        player.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("再生を中止するとインセンティブが受け取れません。よろしいですか？",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        // Only the last recorded action is checked; cancel is broadcast after the confirmation.
        assertEquals("cancel", actions.get(actions.size() - 1));
    }

    @Test
    public void endCardShowsTheDownloadedImageElseTheCapturedFrame() throws Exception {
        DiskCache.open(app);
        // Three bytes under IMAGE_URL and the placement-show scope let the end image come from the
        // cache with no download.
        DiskCache.putStream(IMAGE_URL, "placement-show", new ByteArrayInputStream(new byte[] {1, 2, 3}));
        RewardAdActivity withImage = start(IMAGE_URL).get();
        Host.play(5000);
        assertEquals(View.VISIBLE, view(withImage, "endImage").getVisibility());
        assertEquals(View.VISIBLE, view(withImage, "replayButton").getVisibility());

        Bitmap frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // Registered at 4 000 000 microseconds, the clip's 4000 ms end in the unit
        // MediaMetadataRetriever takes. missing.png is not in the cache, so the player shows this
        // frame.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(media), 4000 * 1000L, frame);
        RewardAdActivity withFrame = start("http://cdn.ads.example/missing.png").get();
        Host.play(5000);
        assertEquals(View.INVISIBLE, view(withFrame, "endImage").getVisibility());
        // Child 1 of the VideoPlayerView is taken as the frame's ImageView, so changing the child
        // order breaks this lookup.
        ImageView frameView = (ImageView) ((VideoPlayerView) view(withFrame, "videoPlayer")).getChildAt(1);
        assertEquals(View.VISIBLE, frameView.getVisibility());
        assertNotNull(frameView.getDrawable());
    }
}
