/*
 * Checks two counting rules against real SharedPreferences in Robolectric. ReverseTalkPrefs asks
 * for an interstitial on rounds 5 and 10 out of ten. DailyFileNamer proposes run 1, then run 2
 * after an increment, then run 1 again once the stored day is not today.
 */
package de.telvalix.android.reversetalk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import app.util.storage.DailyFileNamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void everyFifthRoundIsForAnInterstitial() {
        // The activity is only created, not set up; it serves as a Context for the preferences.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<Integer> shown = new ArrayList<>();
        for (int round = 1; round <= 10; round++) {
            ReverseTalkPrefs.incrementRounds(activity);
            if (ReverseTalkPrefs.shouldShowInterstitial(activity)) {
                shown.add(round);
            }
        }
        assertEquals(Arrays.asList(5, 10), shown);
    }

    @Test
    public void aNewDayStartsTheFileNamesAgainAtOne() {
        Context context = Robolectric.buildActivity(Activity.class).get();
        String today = DailyFileNamer.nextFileName(context);
        DailyFileNamer.incrementRunCount(context);
        // On fresh preferences the first proposal ends in _1, and one increment turns it into _2.
        assertEquals(today.replace("_1", "_2"), DailyFileNamer.nextFileName(context));

        // Storing a past day makes runCount read 0, so the proposal falls back to _1.
        context.getSharedPreferences("DailyFileNamer", Context.MODE_PRIVATE).edit().putString("day", "20000101").apply();
        assertEquals(today, DailyFileNamer.nextFileName(context));
    }
}
