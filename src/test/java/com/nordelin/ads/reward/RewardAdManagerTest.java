package com.nordelin.ads.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardAdManagerTest {
    static String inlineVast(String media) {
        return "<VAST version=\"3.0\"><Ad id=\"ad-1\"><InLine><AdSystem>test</AdSystem><AdTitle>Ad</AdTitle>"
                + "<Impression>http://track.ads.example/impression</Impression>"
                + "<Creatives><Creative id=\"c-1\"><Linear><Duration>00:00:10</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">"
                + media + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    @Test
    public void inlineVastReachesStockAndEmptyIdFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();

        new RewardAdManager(app, "placement-1", host, inlineVast("http://cdn.ads.example/ad.mp4"));
        host.waitFor("onAdStockOK placement-1");

        Host empty = new Host();
        new RewardAdManager(app, " ", empty, inlineVast("http://cdn.ads.example/ad.mp4"));
        Host.waitUntil(() -> !empty.calls.isEmpty());
        assertEquals("onFailed 1000", empty.calls.get(0));
        assertTrue(host.calls.size() == 1);
    }
}
