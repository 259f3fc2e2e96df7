package jp.renriria.Advertising;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The startup settings, read from startup.json, which ships beside this class.
 */
public class CheckSplSpfJson {
    static JSONObject read() {
        try (InputStream in = CheckSplSpfJson.class.getResourceAsStream("startup.json")) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("startup.json can't be read", e);
        }
    }

    /**
     * "1": the nend startup ad; "2": the Heyzap house ad; "3": one of the nend ad and the
     * recommendation dialog, at random.
     */
    public static String getNewsType() {
        return read().optString("news_type");
    }
}
