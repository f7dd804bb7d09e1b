package com.dormero.facecensor.imaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored settings, in the default shared preferences.
 */
public class SettingsStore {

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean areAdsDisabled(Context ctx) {
        return prefs(ctx).getBoolean("ads_disabled", false);
    }

    public static void setAdsDisabled(Context ctx, boolean disabled) {
        prefs(ctx).edit().putBoolean("ads_disabled", disabled).apply();
    }

    /**
     * The editor's last tool, 0 (blur) until one is stored.
     */
    public static int getLastTool(Context ctx) {
        return prefs(ctx).getInt("last_tool", 0);
    }

    public static void setLastTool(Context ctx, int tool) {
        prefs(ctx).edit().putInt("last_tool", tool).apply();
    }

    /**
     * True on the first call only; the flag is cleared as it is read.
     */
    public static boolean consumeTutorFlag(Context ctx) {
        boolean first = prefs(ctx).getBoolean("tutor", true);
        if (first)
            prefs(ctx).edit().putBoolean("tutor", false).apply();
        return first;
    }
}
