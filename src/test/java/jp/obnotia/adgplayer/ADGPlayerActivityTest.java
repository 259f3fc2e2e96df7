/*
 * Drives the ADG player activity under Robolectric with a VAST ad whose media path the shadow
 * media player knows as a 4000 ms clip. A stub ad server acts as HTTP proxy and records tracking
 * requests. setUp registers a local broadcast receiver that turns each broadcast into the last
 * segment of its action plus any reward error number, so tests can compare event order as short
 * strings such as "failed 9999". The tests cover playing to the end, closing by the close icon or
 * the back key, the optional cancel dialog, the missing-configuration error and progress trackers
 * that fire once each.
 */
package jp.obnotia.adgplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.nordelin.ads.reward.AdPayload;
import com.nordelin.ads.reward.Host;
import com.nordelin.ads.reward.RewardError;
import com.nordelin.ads.reward.VastAd;
import com.nordelin.vamp.request.AdSize;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
public class ADGPlayerActivityTest {
    /**
     * Base of the tracking URLs whose GET requests the stub server counts.
     */
    private static final String TRACK = "http://track.ads.example/";
    private Application app;
    private StubAdServer server;
    /**
     * Filled by the receiver with shortened action names in the order they arrive.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Serves fixtures from examples/adserver, and as HTTP proxy it sees the tracking requests
        // that requests() counts.
        server = new StubAdServer(new File("examples/adserver"));
        server.useAsHttpProxy();
        // One filter covers the reward-failed action and the player's five actions.
        IntentFilter filter = new IntentFilter("com.nordelin.action.reward.failed");
        for (String action : new String[] {"play", "resume", "completed", "close", "cancel"}) {
            filter.addAction("jp.obnotia.adgplayer.action." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RewardError error = (RewardError) intent.getSerializableExtra("com.nordelin.vamp.ads.reward.err");
                String action = intent.getAction();
                // Keeps only the text after the last dot, so "jp.obnotia.adgplayer.action.close"
                // becomes "close", and adds the error number when a RewardError extra is present.
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (error != null ? " " + error.getErrorNumber() : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a player and takes it through setup; with withConfiguration false the AdPayload extra
     * is left off so that the error path runs.
     */
    private ADGPlayerActivity start(boolean withConfiguration) throws Exception {
        String media = new File(app.getCacheDir(), "adg.mp4").getPath();
        // Registers the cache-file path with the shadow media player as a 4000 ms clip, so
        // playback runs without a real media file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(4000, 0));
        VastAd ad = new VastAd();
        ad.setCacheScope("adg");
        ad.setMediaUrl(media);
        // The completion tracker goes straight into the event map, while the two progress trackers
        // use an absolute offset of 1 s and a relative one of 50%, which is 2000 ms of the 4000 ms
        // clip.
        ad.getTrackingEvents().put("complete", new ArrayList<>(Collections.singletonList(new URL(TRACK + "complete"))));
        ad.addProgressTracking(new URL(TRACK + "progress-1s"), "00:00:01.000");
        ad.addProgressTracking(new URL(TRACK + "progress-50pct"), "50%");
        Intent intent = new Intent(app, ADGPlayerActivity.class).putExtra("jp.obnotia.adgplayer.AdBroadcastIdentifier", 3L);
        if (withConfiguration) {
            intent.putExtra("jp.obnotia.adgplayer.AdConfigurationKey", new AdPayload(ad, new AdSize()));
        }
        return Robolectric.buildActivity(ADGPlayerActivity.class, intent).setup().get();
    }

    private int requests(String url) {
        // Counts exact "GET <url>" entries, so a tracker that fired twice shows up as 2.
        return Collections.frequency(server.requests(), "GET " + url);
    }

    @Test
    public void playsToTheEndAndCloses() throws Exception {
        ADGPlayerActivity player = start(true);
        Host.play(5000);
        // closeIcon is private, so it is reached by reflection and clicked the way a user would
        // click it.
        Field close = ADGPlayerActivity.class.getDeclaredField("closeIcon");
        close.setAccessible(true);
        ((View) close.get(player)).performClick();
        // Runs queued main-thread work so the close broadcast and finishing happen before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[resume, play, completed, close]", broadcasts.toString());
        assertTrue(player.isFinishing());
    }

    @Test
    public void noConfigurationBroadcastsAnErrorAndFinishes() throws Exception {
        ADGPlayerActivity player = start(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the configuration extra, the first broadcast is the failed action with error
        // number 9999, and the player finishes.
        assertEquals("failed 9999", broadcasts.get(0));
        assertTrue(player.isFinishing());
    }

    @Test
    public void backIsIgnoredUntilCompletionThenCloses() throws Exception {
        ADGPlayerActivity player = start(true);
        Host.play(1500);
        // At 1500 ms the clip has not completed, so back is ignored and no dialog appears while
        // cancel is not enabled in the metadata.
        player.onBackPressed();
        assertFalse(player.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A further 3000 ms takes playback past the 4000 ms length, after which back closes the
        // player.
        Host.play(3000);
        player.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        assertEquals("close", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void cancelDialogFollowsTheMetaData() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putBoolean("adgplayer_cancel_enable", true);
        // Puts adgplayer_cancel_enable into the application metadata before the player is built.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        ADGPlayerActivity player = start(true);
        Host.play(1500);
        player.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button confirms the cancel, which broadcasts cancel and finishes the
        // player.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
        assertEquals("cancel", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void progressOffsetsFireOnceWhenReached() throws Exception {
        start(true);
        Host.play(1600);
        // Tracking requests reach the server later, so the test polls with waitUntil instead of
        // asserting at once.
        Host.waitUntil(() -> requests(TRACK + "progress-1s") == 1);
        // 1600 ms is past the 1 s offset but short of 2000 ms, half of the clip.
        assertEquals(0, requests(TRACK + "progress-50pct"));
        Host.play(3000);
        Host.waitUntil(() -> requests(TRACK + "complete") == 1);
        // Playing on to the end must not resend earlier trackers, so each count stays at 1.
        assertEquals(1, requests(TRACK + "progress-1s"));
        assertEquals(1, requests(TRACK + "progress-50pct"));
    }
}
