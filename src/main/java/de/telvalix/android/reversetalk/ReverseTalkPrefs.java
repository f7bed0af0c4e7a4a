/*
 * Reads and writes the app settings and a round counter in the default SharedPreferences. Each
 * value has a fixed key and a default used while unset: normalize on, share-also-forward off, a
 * maximum time of 30000 ms and zero rounds. Setters use apply(), which updates the in-memory
 * values at once and writes them to disk later, so a getter called right after a setter already
 * sees the new value.
 */
package de.telvalix.android.reversetalk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The settings and the round counter, in the default SharedPreferences.
 */
public final class ReverseTalkPrefs {

    private static final String KEY_NORMALIZE = "normalize";
    private static final String KEY_SHARE_ALSO_FORWARD = "share_also_forward";
    private static final String KEY_MAX_TIME = "max_time";
    private static final String KEY_ROUNDS = "rounds";

    private ReverseTalkPrefs() {
    }

    public static boolean isNormalize(Context context) {
        return prefs(context).getBoolean(KEY_NORMALIZE, true);
    }

    public static void setNormalize(Context context, boolean normalize) {
        prefs(context).edit().putBoolean(KEY_NORMALIZE, normalize).apply();
    }

    public static boolean isShareAlsoForward(Context context) {
        return prefs(context).getBoolean(KEY_SHARE_ALSO_FORWARD, false);
    }

    public static void setShareAlsoForward(Context context, boolean shareAlsoForward) {
        prefs(context).edit().putBoolean(KEY_SHARE_ALSO_FORWARD, shareAlsoForward).apply();
    }

    /**
     * The maximum recording time in milliseconds.
     */
    public static int getMaxTime(Context context) {
        return prefs(context).getInt(KEY_MAX_TIME, 30000);
    }

    public static void setMaxTime(Context context, int millis) {
        prefs(context).edit().putInt(KEY_MAX_TIME, millis).apply();
    }

    public static int getRounds(Context context) {
        return prefs(context).getInt(KEY_ROUNDS, 0);
    }

    public static void incrementRounds(Context context) {
        prefs(context).edit().putInt(KEY_ROUNDS, getRounds(context) + 1).apply();
    }

    /**
     * Every fifth round shows an interstitial.
     */
    public static boolean shouldShowInterstitial(Activity activity) {
        // A count of 0 also gives true, so the result is true before the first increment. After
        // increments 1 to 10 it is true only at 5 and 10.
        return getRounds(activity) % 5 == 0;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
