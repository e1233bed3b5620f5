/*
 * Stores two notification settings, an on/off flag and a time-shift value, in a private
 * SharedPreferences file through one shared instance. Each public method first calls initialize,
 * so the file is opened on the first call with whatever context is passed and reused after that.
 */
package com.raldatix.omgfortune.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private static final String PUSH_SETTINGS_ENBLED_KEY = "PUSH_SETTINGS_ENBLED_KEY";
    private static final String PUSH_SETTINGS_TIME_SHIFT_KEY = "PUSH_SETTINGS_TIME_SHIFT_KEY";

    private static final String PREFS_NAME = "OmgFortunePreferencesFile";

    /**
     * Evaluates to 2880.0, which is returned whenever no time shift has been stored.
     */
    private static final float DEFAULT_TIME_SHIFT = 60.0f * 24.0f * 2.0f;

    private SharedPreferences preferences;
    private static PreferencesManager instance;

    private PreferencesManager() {}


    public static PreferencesManager getInstance() {
        if (instance == null) {
            instance = new PreferencesManager();
        }

        return instance;
    }

    private void initialize(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    public boolean isPushNotificationsEnabled(Context context) {
        initialize(context);
        // Notifications count as enabled until a value is stored.
        return preferences.getBoolean(PUSH_SETTINGS_ENBLED_KEY, true);
    }

    public void setPushNotificationsEnabled(Context context, boolean value) {
        initialize(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PUSH_SETTINGS_ENBLED_KEY, value);
        // commit writes to disk synchronously on the calling thread, and its boolean result is
        // ignored.
        editor.commit();
    }

    public float getPushNotificationsTimeShift(Context context) {
        initialize(context);
        return preferences.getFloat(PUSH_SETTINGS_TIME_SHIFT_KEY, DEFAULT_TIME_SHIFT);
    }

    public void setPushNotificationsTimeShift(Context context, float value) {
        initialize(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(PUSH_SETTINGS_TIME_SHIFT_KEY, value);
        editor.commit();
    }
}
