/*
 * Puts a key and value into a JSONObject, printing the checked JSONException instead of throwing
 * it.
 */
package cn.elvovik.app.apicloud.floatvideo;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static void putSafely(JSONObject jsonObject, String k, Object v) {
        try {
            jsonObject.put(k, v);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
