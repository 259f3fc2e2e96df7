/*
 * Tests what the StrangeEscape activity does at launch and afterwards: its view stack, the startup
 * popup chosen by news_type in the startup settings, the launch counter, the recommend popup with
 * its locale and installed-package checks, splash removal on the first scene, the online check and
 * lifecycle handling. Tests call settings to write their own startup.json, and tearDown deletes it
 * and restores the default locale. launch and popup are shared with StrangeEscapeEntryPointsTest,
 * and popup clears the latest dialog after reading it so that each launch is judged only by its
 * own popup. The recommend tests launch many times because type 3 yields more than one outcome.
 */
package jp.renriria.StrangeEscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StrangeEscapeTest {
    /** Startup settings that a test gives lie ahead of the shipped ones on the class path. */
    private static final File SETTINGS = new File("target/test-classes/jp/renriria/Advertising/startup.json");
    /**
     * Saved when the test object is created so that tearDown can undo Locale.setDefault calls.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() {
        // Deleting the file makes later tests fall back to the shipped settings.
        SETTINGS.delete();
        Locale.setDefault(locale);
    }

    static void settings(String newsType, boolean flag) throws Exception {
        SETTINGS.getParentFile().mkdirs();
        // news_type picks the popup; in recommend, flag turns the recommendation on, scheme is the
        // package whose installation suppresses it, title is the popup message and url is opened
        // on yes.
        Files.write(SETTINGS.toPath(), ("{\"news_type\": \"" + newsType + "\", \"recommend\": {\"flag\": " + flag
                + ", \"scheme\": \"jp.example.next\", \"title\": \"新作「Next」\", \"url\": \"https://store.example/next\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    static ActivityController<StrangeEscape> launch() {
        // setup takes the activity from creation through to resumed and visible.
        return Robolectric.buildActivity(StrangeEscape.class).setup();
    }

    static String popup() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as "none", as does no dialog at all.
        String title = dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : "none";
        ShadowAlertDialog.reset();
        return title;
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network; any other value gives a connected network of
        // that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void launchShowsSplashAdsAndTheStartupPopup() {
        StrangeEscape game = launch().get();
        ViewGroup layout = (ViewGroup) game.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) layout.getChildAt(0);
        // the game's view, the splash over it, the native banner and the hidden rect ad
        assertEquals(4, frame.getChildCount());
        assertNotNull(frame.findViewById(R.id.splash));
        assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
        // The shipped settings give the nend popup, and one launch stores a LaunchCount of 1.
        assertEquals("nend startup ad", popup());
        assertEquals(1, game.getSharedPreferences("NewsPopUp", Context.MODE_PRIVATE).getInt("LaunchCount", 0));
    }

    @Test
    public void newsTypesChooseThePopupAndTheCounterStopsAfterThree() throws Exception {
        settings("2", true);
        launch();
        assertEquals("Heyzap house ad", popup());

        settings("1", true);
        // Three launches with type 1 each show the nend popup, and the launch after them shows
        // none.
        for (int i = 0; i < 3; i++) {
            launch();
            assertEquals("nend startup ad", popup());
        }
        launch();
        assertEquals("none", popup());

        // With no network even type 2 shows no popup.
        network(-1);
        settings("2", true);
        launch();
        assertEquals("none", popup());
    }

    @Test
    public void newsType3RecommendsOnlyWhenFlaggedAndNotInstalled() throws Exception {
        settings("3", true);
        Set<String> seen = new HashSet<>();
        // Type 3 varies between the nend popup and the recommendation, so 30 launches are used to
        // see both, and exactly those two titles are expected.
        for (int i = 0; i < 30; i++) {
            launch();
            seen.add(popup());
        }
        assertEquals(Set.of("nend startup ad", "Hot News!"), seen);

        PackageInfo installed = new PackageInfo();
        installed.packageName = "jp.example.next";
        // Installing the package named in recommend.scheme keeps the recommendation from
        // appearing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        ShadowAlertDialog.reset();
        for (int i = 0; i < 10; i++) {
            launch();
            assertFalse(popup().equals("Hot News!"));
        }
    }

    @Test
    public void recommendationIsJapaneseForJaJpOnlyAndYesOpensTheUrl() throws Exception {
        settings("3", true);
        Locale.setDefault(Locale.JAPAN);
        // Only Locale.JAPAN, Japanese with the country JP, gives the Japanese title, while
        // Japanese without a country gets "Hot News!"; the message is the settings title either
        // way.
        assertEquals("お知らせ", recommendation().getTitle().toString());
        Locale.setDefault(Locale.JAPANESE);
        ShadowAlertDialog dialog = recommendation();
        assertEquals("Hot News!", dialog.getTitle().toString());
        assertEquals("新作「Next」", dialog.getMessage().toString());

        // a flag that is off never shows it
        ShadowAlertDialog.reset();
        settings("3", false);
        for (int i = 0; i < 10; i++) {
            launch();
            assertFalse(popup().equals("Hot News!"));
        }
        settings("3", true);
        StrangeEscape game;
        // Launches until the recommendation appears, then presses yes, which must open the
        // recommend url.
        while (true) {
            game = launch().get();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if ("Hot News!".equals(String.valueOf(shadowOf(shown).getTitle()))) {
                shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                break;
            }
        }
        assertEquals("https://store.example/next", shadowOf(game).getNextStartedActivity().getDataString());
    }

    private static ShadowAlertDialog recommendation() {
        // Returns the first dialog in up to 40 launches whose title is not the nend popup, and
        // fails if there is none.
        for (int i = 0; i < 40; i++) {
            launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (!"nend startup ad".equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return shadowOf(dialog);
            }
        }
        throw new AssertionError("no recommendation in 40 launches");
    }

    @Test
    public void firstSceneRemovesTheSplashOnly() throws InterruptedException {
        StrangeEscape game = launch().get();
        ViewGroup frame = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        StrangeEscape.setWindowSize(640, 960);
        // The game thread enters two scenes before the UI thread runs the first removal.
        Thread gameThread = new Thread(() -> {
            StrangeEscape.onSceneEnter(1);
            StrangeEscape.onSceneEnter(1);
        });
        gameThread.start();
        gameThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the splash goes: four children become three, and entering scene 2 later removes
        // nothing more.
        assertNull(frame.findViewById(R.id.splash));
        assertEquals(3, frame.getChildCount());
        StrangeEscape.onSceneEnter(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, frame.getChildCount());
    }

    @Test
    public void onlineMeansMobileOrWifi() {
        StrangeEscape game = launch().get();
        network(ConnectivityManager.TYPE_MOBILE);
        // The static getIsConnected and the instance isOnline are both checked: mobile and Wi-Fi
        // count as online, while ethernet and no network do not.
        assertTrue(StrangeEscape.getIsConnected());
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(game.isOnline());
        network(ConnectivityManager.TYPE_ETHERNET);
        assertFalse(game.isOnline());
        network(-1);
        assertFalse(StrangeEscape.getIsConnected());
    }

    @Test
    public void lifecycleBackResultsAndNewIntents() {
        ActivityController<StrangeEscape> controller = launch();
        StrangeEscape game = controller.get();
        ShadowAlertDialog.reset();

        game.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        // Back asks "Quit the game?", and yes finishes the activity.
        assertEquals("Quit the game?", shadowOf(quit).getMessage().toString());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());

        Intent intent = new Intent("jp.renriria.StrangeEscape.NEW");
        controller.newIntent(intent);
        // newIntent replaces the activity's intent with the new one.
        assertEquals(intent, game.getIntent());

        controller.pause().stop().destroy();
        // Destroying the activity kills the process, which ShadowProcess records for the current
        // pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
