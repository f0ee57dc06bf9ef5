// Stand-in for the hybrid-app engine that loads the module: one script call, its arguments and
// its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
    /** The script callback of one call, as the engine hands it results. */
    public interface Callback {
        void onResult(JSONObject result, boolean delete);
    }

    private final JSONObject arguments;
    private final Callback callback;

    public UZModuleContext(JSONObject arguments, Callback callback) {
        this.arguments = arguments;
        this.callback = callback;
    }

    public String optString(String name, String defaultValue) {
        return arguments.optString(name, defaultValue);
    }

    public int optInt(String name, int defaultValue) {
        return arguments.optInt(name, defaultValue);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return arguments.optBoolean(name, defaultValue);
    }

    public void success(JSONObject result, boolean delete) {
        callback.onResult(result, delete);
    }
}
