package jp.renriria.Advertising;

import android.content.Context;

import org.json.JSONObject;

/**
 * The recommended app of the startup settings: whether to recommend it, its package name (the
 * scheme), the dialog's title, which names the app in 「…」, and its store URL.
 */
public class CheckRecomJson {
    private final JSONObject recommend;

    public CheckRecomJson(Context context) {
        recommend = CheckSplSpfJson.read().optJSONObject("recommend");
    }

    public boolean checkFlg() {
        return recommend.optBoolean("flag");
    }

    public String getScheme() {
        return recommend.optString("scheme", null);
    }

    public String getTitle() {
        return recommend.optString("title");
    }

    public String getUrl() {
        return recommend.optString("url");
    }
}
