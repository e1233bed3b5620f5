/*
 * Stand-in for the Cocos2d-x engine's helper: the engine's key-value store, kept in
 * SharedPreferences so values survive a relaunch.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

public class Cocos2dxHelper {
    private static final String PREFS_NAME = "Cocos2dxEngineValues";

    private static Context context;

    static void init(Context activity) {
        context = activity.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringForKey(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /**
     * Hands the asset manager to the engine's native asset reads; the stand-in engine reads none.
     */
    public static void nativeAAssetManager(AssetManager manager) {
    }
}
