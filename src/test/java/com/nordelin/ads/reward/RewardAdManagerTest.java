/*
 * Robolectric tests of RewardAdManager's request, load and show paths. Each outcome is checked
 * through the calls Host records: onAdStockOK after a request, onReady after load, and onFailed
 * with a numbered error otherwise. Ads come from the VAST strings inlineVast and wrapperVast
 * build, from StubAdServer acting as HTTP proxy, or from statusServer, a loopback HttpServer
 * started fresh for each test.
 */
package com.nordelin.ads.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.nordelin.vamp.cache.Logger;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;

import adserver.StubAdServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class RewardAdManagerTest {
    private Application app;
    private HttpServer statusServer;

    /**
     * publicationType goes into the apv_extension: 17 reaches stock in these tests, while 1 ends
     * in error 2003.
     */
    static String inlineVast(String media, String publicationType) {
        return "<VAST version=\"3.0\"><Ad id=\"ad-1\"><InLine><AdSystem>test</AdSystem><AdTitle>Ad</AdTitle>"
                + "<Creatives><Creative id=\"c-1\"><Linear><Duration>00:00:10</Duration><MediaFiles>"
                + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"500\">"
                + media + "</MediaFile></MediaFiles></Linear></Creative></Creatives>"
                + "<Extensions><Extension type=\"apv_extension\"><PublicationType>" + publicationType
                + "</PublicationType></Extension></Extensions></InLine></Ad></VAST>";
    }

    /**
     * A wrapper with no InLine, so the parser must fetch url for the ad; with status(n) as url,
     * that fetch answers n.
     */
    static String wrapperVast(String url) {
        return "<VAST version=\"3.0\"><Ad><Wrapper><VASTAdTagURI>" + url + "</VASTAdTagURI></Wrapper></Ad></VAST>";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Answers each request with the status its path names: /204, /403.
        statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        statusServer.createContext("/", exchange -> {
            // A path of /204 parses to 204; a length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), -1);
            exchange.close();
        });
        statusServer.start();
    }

    @After
    public void tearDown() {
        statusServer.stop(0);
    }

    private String status(int code) {
        // The port is the one the system picked for port 0 at creation, so each test run gets a
        // free one.
        return "http://127.0.0.1:" + statusServer.getAddress().getPort() + "/" + code;
    }

    private static void goOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to code that asks
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void inlineVastReachesStockAndEmptyIdFails() throws Exception {
        Host host = new Host();
        new RewardAdManager(app, "placement-1", host, inlineVast("http://cdn.ads.example/ad.mp4", "17"));
        host.waitFor("onAdStockOK placement-1");

        // A document that names a DTD is read without loading it.
        Host named = new Host();
        new RewardAdManager(app, "placement-dtd", named, "<!DOCTYPE VAST SYSTEM \"vast.dtd\">" + inlineVast("http://cdn.ads.example/ad.mp4", "17"));
        // Waits for any call rather than a given one, so a wrong first call shows as an assertion
        // mismatch instead of a timeout.
        Host.waitUntil(() -> !named.calls.isEmpty());
        assertEquals("onAdStockOK placement-dtd", named.calls.get(0));

        Host empty = new Host();
        // A blank id fails with 1000 as its first call.
        new RewardAdManager(app, " ", empty, inlineVast("http://cdn.ads.example/ad.mp4", "17"));
        Host.waitUntil(() -> !empty.calls.isEmpty());
        assertEquals("onFailed 1000", empty.calls.get(0));
    }

    @Test
    public void ownRequestReachesTheAdServerOverHttps() throws Exception {
        StubAdServer server = new StubAdServer(new File("examples/adserver"));
        server.useAsHttpProxy();
        try {
            Host host = new Host();
            new RewardAdManager(app, "placement-https", host);
            host.waitFor("onAdStockOK placement-https");
            // Only HTTPS request lines are counted, and exactly one is expected, carrying the
            // placement id as s.
            List<String> https = server.requests().stream().filter(r -> r.startsWith("GET https://")).collect(Collectors.toList());
            assertEquals(1, https.size());
            assertTrue(https.get(0).startsWith("GET https://ads.example/v2/vast.xml.php?s=placement-https&"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void loadDownloadsTheBestFittingMediaIntoTheCache() throws Exception {
        StubAdServer server = new StubAdServer(new File("examples/adserver"));
        server.useAsHttpProxy();
        try {
            Host host = new Host();
            RewardAdManager manager = new RewardAdManager(app, "placement-load", host, wrapperVast("http://ads.example/vast.xml"));
            host.waitFor("onAdStockOK placement-load");
            assertFalse(manager.isReady());
            manager.load();
            host.waitFor("onReady placement-load");
            assertTrue(manager.isReady());
            // 640x360 fits the 640x360 dp screen; the 1920x1080 file listed first is not fetched.
            assertTrue(server.requests().contains("GET http://cdn.ads.example/media/ad.mp4"));
            assertFalse(server.requests().toString().contains("ad-1080p"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void requestFailuresCarryTheirNumbers() throws Exception {
        Host noStock = new Host();
        new RewardAdManager(app, "placement-204", noStock, wrapperVast(status(204)));
        // A 204 from the wrapper URL gives 2004, and a 403 gives 2002.
        noStock.waitFor("onFailed 2004");

        Host forbidden = new Host();
        new RewardAdManager(app, "placement-403", forbidden, wrapperVast(status(403)));
        forbidden.waitFor("onFailed 2002");

        Host notReward = new Host();
        RewardAd ad = new RewardAd(app, "placement-2003");
        ad.setAdListener(notReward);
        // onSuccess is called directly with a null first argument, skipping the network;
        // publication type 1 ends in 2003.
        new VastParser(ad).onSuccess(null, inlineVast("http://cdn.ads.example/ad.mp4", "1"));
        notReward.waitFor("onFailed 2003");
    }

    @Test
    public void loadAndShowFailuresCarryTheirNumbers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host host = new Host();
        RewardAdManager manager = new RewardAdManager(app, "placement-load403", host, inlineVast(status(403), "17"));
        host.waitFor("onAdStockOK placement-load403");
        // showReward before any load fails with 3001; load then fails with 2007 because the media
        // URL answers 403.
        manager.showReward(activity);
        host.waitFor("onFailed 3001");
        manager.load();
        host.waitFor("onFailed 2007");

        goOffline(app);
        // Offline, showReward fails with 3000 and a new request fails with 2000; a single recorded
        // call shows that nothing follows the failure.
        manager.showReward(activity);
        host.waitFor("onFailed 3000");
        Host offline = new Host();
        new RewardAdManager(app, "placement-offline", offline, inlineVast(status(403), "17"));
        offline.waitFor("onFailed 2000");
        assertEquals(1, offline.calls.size());
    }

    @Test
    public void versionDebugModeAndDestroy() throws Exception {
        assertEquals("4.2.0", RewardAdManager.getVersion());
        // Lets debug logging print for the NordeLin tag, so logDebug's result depends only on
        // debug mode: -1 once it is off.
        ShadowLog.setLoggable("NordeLin", Log.DEBUG);
        RewardAdManager.setDebugMode(true);
        assertTrue(Logger.logDebug("debug on") != -1);
        RewardAdManager.setDebugMode(false);
        assertEquals(-1, Logger.logDebug("debug off"));

        Host host = new Host();
        RewardAdManager manager = new RewardAdManager(app, "placement-destroy", host, inlineVast("http://cdn.ads.example/ad.mp4", "17"));
        host.waitFor("onAdStockOK placement-destroy");
        // destroy drops the stock, so a load must wait for a new request.
        manager.destroy();
        // After destroy, load fails with 2013.
        manager.load();
        host.waitFor("onFailed 2013");
    }
}
