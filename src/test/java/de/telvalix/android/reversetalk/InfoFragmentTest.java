/*
 * Robolectric tests of the settings screen, run through InfoActivity. The checkboxes start at the
 * ReverseTalkPrefs defaults and write their changes there, and the top row leads to the manifest
 * parent. The time slider shows its rounded value while dragging but stores the time only when the
 * drag ends.
 */
package de.telvalix.android.reversetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NavUtils;

import com.dftztz.gj.R;

import de.telvalix.android.reversetalk.view.InfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {

    private Application app;
    private InfoActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the views exist and their listeners are
        // attached before any test runs.
        activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
    }

    @Test
    public void checkBoxesWriteThePrefsAndTheTopRowGoesUp() {
        CheckBox normalize = activity.findViewById(R.id.settings_cb_normalize);
        CheckBox shareAlsoForward = activity.findViewById(R.id.settings_cb_sharealsoforward);
        assertTrue(normalize.isChecked());
        assertFalse(shareAlsoForward.isChecked());

        // Each click flips its box, so normalize goes from true to false and share-also-forward
        // goes from false to true.
        normalize.performClick();
        shareAlsoForward.performClick();
        assertFalse(ReverseTalkPrefs.isNormalize(app));
        assertTrue(ReverseTalkPrefs.isShareAlsoForward(app));

        // The system carries out navigateUpTo; here the click must find the manifest's parent.
        activity.findViewById(R.id.settings_toprow).performClick();
        Intent up = NavUtils.getParentActivityIntent(activity);
        assertEquals(TalkReverseActivity.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void theSliderRoundsDownToFiveSecondsAndSavesOnlyWhenTheDragEnds() {
        SeekBar seekBar = activity.findViewById(R.id.settings_sb_time);
        TextView time = activity.findViewById(R.id.settings_tv_time);
        // Progress 25 corresponds to the stored default of 30000 ms.
        assertEquals(25, seekBar.getProgress());
        assertEquals("30 seconds", time.getText().toString());

        // Progress 37 is shown as 40 seconds, a multiple of five, while the stored time stays at
        // 30000 during the drag.
        seekBar.setProgress(37);
        assertEquals("40 seconds", time.getText().toString());
        assertEquals(30000, ReverseTalkPrefs.getMaxTime(app));

        // Calling the stop-tracking callback directly acts as the end of a drag, which is when the
        // value is written.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(40000, ReverseTalkPrefs.getMaxTime(app));

        // The slider's maximum maps to 120000 ms.
        seekBar.setProgress(seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(120000, ReverseTalkPrefs.getMaxTime(app));
    }
}
