package jp.renriria.Advertising.Providers;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

/**
 * The game's Flurry events. AdvertisingManager starts Flurry when the app starts.
 */
public class FlurryHelper {
    public static FlurryEventRecordStatus reportFlurryWithGameCount(int gameCount) {
        return FlurryAgent.logEvent("GAME_COUNT:" + gameCount);
    }

    public static FlurryEventRecordStatus reportFlurryWithEvent(String name) {
        return FlurryAgent.logEvent(name);
    }
}
