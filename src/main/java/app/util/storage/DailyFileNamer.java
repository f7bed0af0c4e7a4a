/*
 * Builds the default save name from the local date and a per-day counter kept in private
 * SharedPreferences. nextFileName only reads and proposes the count plus one. incrementRunCount
 * stores today's date with the count plus one, so a caller must increment after a name is used, or
 * the same name is proposed again. Both go through runCount, which treats a stored day other than
 * today as zero, so the first increment on a new day stores 1.
 */
package app.util.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Proposes file names from today's date and today's run count, for example 20261215_1. The count
 * starts again at 1 on a new day.
 */
public final class DailyFileNamer {

    private static final String PREFS_NAME = "DailyFileNamer";
    private static final String KEY_DAY = "day";
    private static final String KEY_RUNS = "runs";

    private DailyFileNamer() {
    }

    public static String nextFileName(Context context) {
        return today() + "_" + (runCount(context) + 1);
    }

    public static void incrementRunCount(Context context) {
        prefs(context).edit()
                .putString(KEY_DAY, today())
                .putInt(KEY_RUNS, runCount(context) + 1)
                .apply();
    }

    private static int runCount(Context context) {
        SharedPreferences prefs = prefs(context);
        return today().equals(prefs.getString(KEY_DAY, null)) ? prefs.getInt(KEY_RUNS, 0) : 0;
    }

    private static String today() {
        // Uses a new formatter on every call; Locale.US keeps the digits ASCII whatever the device
        // language.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
