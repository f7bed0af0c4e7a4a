/*
 * Shows the info and settings screen: static texts, two checkboxes for the normalize and
 * share-also-forward preferences, and a seek bar for the maximum time setting. onCreateView builds
 * the views, applies the regular font and wires listeners that write straight to ReverseTalkPrefs.
 * onResume reloads the checkbox states from the same preferences. The maximum time is stored in
 * milliseconds but shown and edited in whole seconds, stepped to multiples of five.
 */
package de.telvalix.android.reversetalk.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.dftztz.gj.R;

import app.util.storage.FontLoader;
import de.telvalix.android.reversetalk.ReverseTalkPrefs;

public class InfoFragment extends Fragment {

  /**
   * Assigned in onCreateView and read in onResume, which the fragment lifecycle runs afterwards.
   */
  private CheckBox normalizeCheckBox;
  private CheckBox shareForwardCheckBox;
  private TextView timeTextView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_info, container, false);

    RelativeLayout topRow = rootView.findViewById(R.id.settings_toprow);
    // Tapping the header row navigates up to the parent activity within the same task.
    topRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        NavUtils.navigateUpFromSameTask(requireActivity());
      }
    });

    TextView titleView;

    titleView = rootView.findViewById(R.id.settings_tv_headline);
    FontLoader.applyFont(titleView, "regular", getActivity());
    titleView.setText(getString(R.string.info_headline));

    TextView infoTextView = rootView.findViewById(R.id.setting_tv_info);
    FontLoader.applyFont(infoTextView, "regular", getActivity());
    infoTextView.setText(getString(R.string.info_intro));

    titleView = rootView.findViewById(R.id.info_tv_headline);
    FontLoader.applyFont(titleView, "regular", getActivity());
    titleView.setText(getString(R.string.settings_headline));

    normalizeCheckBox = rootView.findViewById(R.id.settings_cb_normalize);
    FontLoader.applyFont(normalizeCheckBox, "regular", getActivity());
    normalizeCheckBox.setText(getString(R.string.settings_normalize));
    normalizeCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Each click stores the box's new checked state immediately; there is no separate save
        // step.
        ReverseTalkPrefs.setNormalize(requireContext(), normalizeCheckBox.isChecked());
      }
    });

    shareForwardCheckBox = rootView.findViewById(R.id.settings_cb_sharealsoforward);
    FontLoader.applyFont(shareForwardCheckBox, "regular", getActivity());
    shareForwardCheckBox.setText(getString(R.string.settings_share_also_forward));
    shareForwardCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ReverseTalkPrefs.setShareAlsoForward(requireContext(), shareForwardCheckBox.isChecked());
      }
    });


    titleView = rootView.findViewById(R.id.settings_tv_timedescription);
    FontLoader.applyFont(titleView, "regular", getActivity());
    titleView.setText(getString(R.string.settings_description_max_time));


    // Must be assigned before the setTimeSeconds call below, which writes into it.
    timeTextView = rootView.findViewById(R.id.settings_tv_time);
    FontLoader.applyFont(timeTextView, "regular", getActivity());
    // The stored value is in milliseconds; integer division drops any fraction of a second.
    int millis = ReverseTalkPrefs.getMaxTime(getActivity());

    int sec = millis / 1000;
    setTimeSeconds(sec);

    SeekBar seekBar = rootView.findViewById(R.id.settings_sb_time);
    // Progress 0 to 115 maps to 5 to 120 seconds by adding 5. Example: a stored 60000 ms gives sec
    // 60 and progress 55.
    seekBar.setMax(115);
    // maximal 2:00 min (5 + 115 Sekunden)
    seekBar.setProgress(sec - 5);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        // While dragging only the label updates; nothing is saved until the touch ends.
        setTimeSeconds(5 + progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // setTimeSeconds returns milliseconds, so the preference is stored in the same unit that
        // getMaxTime returns.
        int time = setTimeSeconds(5 + seekBar.getProgress());
        ReverseTalkPrefs.setMaxTime(requireContext(), time);
      }
    });

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    normalizeCheckBox.setChecked(ReverseTalkPrefs.isNormalize(getActivity()));
    shareForwardCheckBox.setChecked(ReverseTalkPrefs.isShareAlsoForward(getActivity()));
  }

  @SuppressLint("SetTextI18n")
  private int setTimeSeconds(int sec) {
    // Rounds down to a multiple of 5 seconds: progress 37 gives 42 seconds, shown as 40 and
    // returned as 40000 ms.
    sec = (sec / 5) * 5;
    timeTextView.setText(sec + " " + getString(R.string.settings_time_seconds));
    return (sec*1000);
  }



}
