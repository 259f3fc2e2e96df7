/*
 * Runs a reward ad end to end on a simulated 640x360 dp landscape screen. A RewardAdManager loads
 * an ad for "placement-1" through the stub server, and the intent that showReward records is used
 * to build the RewardAdActivity. The test then presses the player's controls in order: sound
 * toggles, replay, click-through and close. Waits go through play, which advances the main looper
 * in 50 ms steps until a time budget runs out or the Listener has recorded a given callback. The
 * static helpers play, tap and save are shared with ADGPlayerExample.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.nordelin.ads.reward.RewardAdActivity;
import com.nordelin.ads.reward.RewardAdExtraListener;
import com.nordelin.ads.reward.RewardAdListener;
import com.nordelin.ads.reward.RewardAdManager;
import com.nordelin.ads.reward.RewardError;
import com.nordelin.vamp.cache.DiskCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import adserver.StubAdServer;

/**
 * A host app's part: request a reward ad from the ad server (the stub answers with a VAST
 * wrapper), load it, show it, and use the player's controls.
 * Run it with: mvn -q test -Dtest=RewardAdExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class RewardAdExample {
    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer(new File("examples/adserver"));
        server.useAsHttpProxy();
        // NATIVE graphics mode plus the screen qualifiers give the activities a real-sized window
        // whose drawing produces actual pixels for save.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Listener listener = new Listener();

        RewardAdManager manager = new RewardAdManager(host, "placement-1", listener);
        manager.setRewardAdExtraListener(listener);
        // Each wait has no device-time limit, only the 20 s wall-clock cap: first for onAdStockOK,
        // then, after load, for onReady.
        play(0, () -> listener.said("onAdStockOK"));
        manager.load();
        play(0, () -> listener.said("onReady"));

        // The device's part: Robolectric's media player plays the cached file for 10 s.
        String media = DiskCache.getFilePath("http://cdn.ads.example/media/ad.mp4", "placement-1");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(10000, 0));

        manager.showReward(host);
        // showReward only records the intent on the host's shadow, so the player activity has to
        // be built from it here.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<RewardAdActivity> player = Robolectric.buildActivity(RewardAdActivity.class, intent).setup();
        RewardAdActivity ad = player.get();
        play(3000, () -> false);
        tap(ad, "soundOnIcon");
        tap(ad, "soundOffIcon");
        // The 15 s budget exceeds the 10 s video, but the loop stops early once onCompleted has
        // been recorded.
        play(15000, () -> listener.said("onCompleted"));
        tap(ad, "replayButton");
        play(15000, () -> false);
        // The end card is captured after the replay has played out, before click-through and close
        // change the screen.
        String png = save(ad, "target/reward-endcard.png");
        tap(ad, "clickThroughLabel");
        // The click-through shows up as a started activity on the player's shadow; its data is the
        // URL that was opened.
        System.out.println("click-through opened: " + shadowOf(ad).getNextStartedActivity().getData());
        tap(ad, "closeButton");
        play(1000, () -> listener.said("onClose"));
        manager.destroy();

        System.out.println("server requests:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
        System.out.println("end card saved: " + png);
        server.stop();
    }

    /** Lets the video play for ms of the device's time, or until done, while the SDK's tasks run. */
    static void play(long ms, BooleanSupplier done) throws InterruptedException {
        // A 20 s wall-clock cap bounds every call, including ms 0, which would otherwise run until
        // done turns true.
        long deadline = System.currentTimeMillis() + 20000;
        // For example, play(3000, ...) makes 60 steps of 50 ms of looper time. The short real
        // sleeps give the SDK's background threads time to finish work, with 10 ms per step when
        // waiting on a condition alone.
        for (long t = 0; (ms == 0 || t < ms) && !done.getAsBoolean() && System.currentTimeMillis() < deadline; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(ms == 0 ? 10 : 1);
        }
        // The final 300 ms sleep and full idle let results that background threads posted to the
        // main looper run before returning.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Activity activity, String control) throws Exception {
        // getDeclaredField searches only the activity's own class, not its superclasses; an
        // unknown name throws NoSuchFieldException.
        java.lang.reflect.Field field = activity.getClass().getDeclaredField(control);
        field.setAccessible(true);
        View view = (View) field.get(activity);
        // A hidden control is still clicked; only the printout notes that it was not visible.
        System.out.println("tap " + control + (view.getVisibility() == View.VISIBLE ? "" : " (not visible)"));
        view.performClick();
        // Idling runs whatever the click handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String save(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the activity must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new File(path).getAbsolutePath();
    }

    /**
     * Each callback is appended as one line with its arguments. said is a substring search over
     * every line so far, so "onClose" matches "onClose(placement-1, canceled=false)", and a call
     * once recorded keeps later waits on it satisfied.
     */
    static class Listener implements RewardAdListener, RewardAdExtraListener {
        final StringBuilder calls = new StringBuilder();

        boolean said(String call) {
            return calls.indexOf(call) != -1;
        }

        void print(String call) {
            calls.append(call).append('\n');
            System.out.println("listener: " + call);
        }

        @Override public void onAdStockOK(String id) { print("onAdStockOK(" + id + ")"); }
        @Override public void onFailed(String id, RewardError error) { print("onFailed(" + id + ", " + error + ")"); }
        @Override public void onReady(String id) { print("onReady(" + id + ")"); }
        @Override public void onClose(String id, boolean canceled) { print("onClose(" + id + ", canceled=" + canceled + ")"); }
        @Override public void onPlay(String id) { print("onPlay(" + id + ")"); }
        @Override public void onCompleted(String id) { print("onCompleted(" + id + ")"); }
        @Override public void onClick(String id) { print("onClick(" + id + ")"); }
        @Override public void onReplay(String id) { print("onReplay(" + id + ")"); }
        @Override public void onUnmute(String id) { print("onUnmute(" + id + ")"); }
        @Override public void onMute(String id) { print("onMute(" + id + ")"); }
    }
}
