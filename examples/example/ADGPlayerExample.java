/*
 * Plays a hand-built VAST ad in ADGPlayerActivity under Robolectric, acting as the host. It
 * registers a local broadcast receiver for the player's actions and a reward failure action, then
 * downloads the ad's media into the disk cache. It builds a VastAd that points at the cached file
 * and carries impression, quartile and progress tracking URLs, and starts ADGPlayerActivity with
 * it. The run is driven through the static helpers of RewardAdExample: play for time and tap for
 * the close button. The stub server's request log, printed at the end, shows what the run fetched
 * through it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordelin.ads.reward.AdPayload;
import com.nordelin.ads.reward.RewardError;
import com.nordelin.ads.reward.VastAd;
import com.nordelin.vamp.cache.AsyncExecutor;
import com.nordelin.vamp.cache.DiskCache;
import com.nordelin.vamp.request.AdError;
import com.nordelin.vamp.request.AdSize;
import com.nordelin.vamp.video.DownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import adserver.StubAdServer;
import jp.obnotia.adgplayer.ADGPlayerActivity;

/**
 * The host's part for ADGPlayerActivity: it listens for the player's broadcasts, builds the
 * player's configuration from an ad, starts the player and closes it at the end.
 * Run it with: mvn -q test -Dtest=ADGPlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class ADGPlayerExample {
    static final String TRACK = "http://track.ads.example/";
    static final String MEDIA = "http://cdn.ads.example/media/ad.mp4";

    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer(new File("examples/adserver"));
        server.useAsHttpProxy();
        Application app = RuntimeEnvironment.getApplication();

        // The filter matches one failure action plus five player actions, each built from the
        // player prefix and a name, e.g. "jp.obnotia.adgplayer.action.completed"; only broadcasts
        // sent through LocalBroadcastManager reach this receiver.
        IntentFilter filter = new IntentFilter("com.nordelin.action.reward.failed");
        for (String action : new String[] {"play", "resume", "completed", "close", "cancel"}) {
            filter.addAction("jp.obnotia.adgplayer.action." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without the error extra yield null here, so only the action is
                // printed.
                RewardError error = (RewardError) intent.getSerializableExtra("com.nordelin.vamp.ads.reward.err");
                System.out.println("broadcast: " + intent.getAction() + (error != null ? " " + error : ""));
            }
        }, filter);

        // The ad: its media cached on the device first, its tracking URLs on the ad server.
        DiskCache.open(app);
        // A one-element array lets the anonymous listener set a flag that the lambda below reads,
        // which a plain local variable could not, as captured locals must be effectively final.
        final boolean[] cached = new boolean[1];
        AsyncExecutor.execute(new DownloadTask("adg-example", new DownloadTask.DownloadListener() {
            @Override public void onComplete() { cached[0] = true; }
            @Override public void onError(AdError error) { System.out.println("download failed: " + error); }
        }), MEDIA);
        // With ms 0, play loops until the download listener sets the flag or 20 s of wall-clock
        // time pass, so the download is waited for before its cached path is given to the ad.
        RewardAdExample.play(0, () -> cached[0]);
        VastAd ad = new VastAd();
        ad.setCacheScope("adg-example");
        ad.setMediaUrl(MEDIA);
        // The cache scope matches the DownloadTask's scope above, so the path names the entry that
        // task was given.
        ad.setCachedMediaPath(DiskCache.getFilePath(MEDIA, "adg-example"));
        ad.setLinkText("Learn more");
        ad.getImpressions().add(new URL(TRACK + "impression"));
        for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            ad.getTrackingEvents().put(event, new ArrayList<>(Arrays.asList(new URL(TRACK + event))));
        }
        // One offset is given as a time and one as a percentage; with the 10 s media declared
        // below, they fall at 5 s and 9 s, both before the end.
        ad.addProgressTracking(new URL(TRACK + "progress-5s"), "00:00:05");
        ad.addProgressTracking(new URL(TRACK + "progress-90pct"), "90%");
        // The device's part: Robolectric's media player plays the cached file for 10 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ad.resolveMediaUrl()), new ShadowMediaPlayer.MediaInfo(10000, 0));

        // The player reads the ad from an AdPayload extra; 42L keeps the long overload of putExtra
        // for the identifier.
        Intent intent = new Intent(app, ADGPlayerActivity.class)
                .putExtra("jp.obnotia.adgplayer.AdConfigurationKey", new AdPayload(ad, new AdSize()))
                .putExtra("jp.obnotia.adgplayer.AdBroadcastIdentifier", 42L);
        ADGPlayerActivity player = Robolectric.buildActivity(ADGPlayerActivity.class, intent).setup().get();
        // 11000 ms is 220 steps of 50 ms of device time, one second past the 10 s duration, so
        // playback can reach its end before the close button is tapped.
        RewardAdExample.play(11000, () -> false);
        RewardAdExample.tap(player, "closeButton");
        RewardAdExample.play(500, () -> false);
        // Prints whether the close tap led the activity to call finish().
        System.out.println("player finishing: " + player.isFinishing());

        System.out.println("server requests:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
        server.stop();
    }
}
