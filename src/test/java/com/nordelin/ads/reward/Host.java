package com.nordelin.ads.reward;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A host app's listener that writes down each call, and a wait that turns the main looper until
 * the SDK's background tasks have called back.
 */
public class Host implements RewardAdListener, RewardAdExtraListener {
    final List<String> calls = new ArrayList<>();

    public static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Lets the device's clock run ms forward, the media player with it. */
    public static void play(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    void waitFor(String call) throws InterruptedException {
        waitUntil(() -> calls.contains(call));
    }

    @Override public void onAdStockOK(String id) { calls.add("onAdStockOK " + id); }
    @Override public void onFailed(String id, RewardError e) { calls.add("onFailed " + e.getErrorNumber()); }
    @Override public void onReady(String id) { calls.add("onReady " + id); }
    @Override public void onClose(String id, boolean canceled) { calls.add("onClose " + canceled); }
    @Override public void onPlay(String id) { calls.add("onPlay"); }
    @Override public void onCompleted(String id) { calls.add("onCompleted"); }
    @Override public void onClick(String id) { calls.add("onClick"); }
    @Override public void onReplay(String id) { calls.add("onReplay"); }
    @Override public void onUnmute(String id) { calls.add("onUnmute"); }
    @Override public void onMute(String id) { calls.add("onMute"); }
}
