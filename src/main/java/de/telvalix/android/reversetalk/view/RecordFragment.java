/*
 * Records a short clip from the microphone into forward.wav in the app's first external files
 * directory, has a background task build a reversed copy, and then lets the user play either file,
 * share it or copy both into the public Music folder. A RecordState field tracks which layout is
 * shown; showStartState, showRecordingState, showProcessingState and showReplayingState each
 * rearrange and animate the same views and then record their state. Control runs from the record
 * toggle through the permission check into beginRecording and startRecording. stopRecording is
 * reached from the stop button, an unchecked toggle or the time limit, and starts
 * NormalizeReverseTask, whose callback picks the replay or the start layout. Two main-thread
 * Handlers built in onResume drive 100 ms ticks: one advances recording progress, the other
 * mirrors the MediaPlayer position on the same progress bar.
 */
package de.telvalix.android.reversetalk.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.dftztz.gj.R;
import com.google.common.io.Files;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermissionUtil;
import com.gun0912.tedpermission.normal.TedPermission;

import app.util.DebouncedClickListener;
import app.util.Logger;
import app.util.common.MessageUtil;
import app.util.common.storage.ApiLevel;
import app.util.storage.DailyFileNamer;
import app.util.storage.FontLoader;

import de.telvalix.android.reversetalk.InterstitialController;
import de.telvalix.android.reversetalk.ReverseTalkPrefs;
import de.telvalix.android.reversetalk.TalkReverseActivity;
import de.telvalix.android.reversetalk.audio.NormalizeReverseTask;
import de.telvalix.android.reversetalk.audio.ReverseAudioTask;
import de.telvalix.android.reversetalk.audio.ReverseCallback;

import audiorecorder.AudioChunk;
import audiorecorder.AudioRecordConfig;
import audiorecorder.PcmSource;
import audiorecorder.Recorder;
import audiorecorder.Recorders;
import audiorecorder.Transport;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Expects its host activity to implement InterstitialController and to be a TalkReverseActivity,
 * because beginRecording and the rate menu action cast requireActivity() to those types.
 */
public class RecordFragment extends Fragment {

    /**
     * Starts as INIT and becomes START on the first onResume. onResume and onDestroy read it to
     * tell whether a recording is still running.
     */
    private RecordState state = RecordState.INIT;

    /**
     * INIT is only the value before the first layout is applied; the show...State methods set the
     * other four.
     */
    private enum RecordState {
        INIT, START, RECORDING, PROCESSING, REPLAYING
    }

    private Recorder recorder;
    private Handler progressHandler;
    private Runnable progressRunnable;
    /**
     * Milliseconds recorded so far. Each progress tick adds 100, and it is reset to 0 whenever a
     * recording starts or stops. Being static, it is one value shared by every instance of the
     * fragment.
     */
    private static int elapsedMs;
    private ToggleButton recordButton;
    private View stopButton;
    private View controlsContainer;
    private LinearLayout playContainer;
    private ProgressBar progressBar;
    private View playButton;
    private View reverseButton;
    private View shareContainer;
    private View shareButton;
    private View saveButton;
    private Button menuButton;
    private TextView infoText;
    private Animation rotateAnimation;
    private ImageView tailImage;
    /**
     * True until showRecordingState has run once. The first run fades the progress bar in from
     * below; later runs only slide it back into place.
     */
    private boolean isFirstShow = true;
    private FirebaseAnalytics analytics;
    /**
     * Play counts since the current recording started. beginRecording resets both to 0, and each
     * play sends the new count with its analytics event.
     */
    private int forwardCount = 0;
    private int reverseCount = 0;
    private MediaPlayer player;
    private Handler playbackHandler;
    private Runnable playbackRunnable;
    /**
     * Set when playFile prepares a player and cleared by completionListener. While true, the
     * playback tick keeps reposting itself; once false, it resets the bar to 0 and stops.
     */
    private boolean isPlaying = false;
    private MediaPlayer.OnCompletionListener completionListener;
    /**
     * Set while the permission dialog is open. The onResume that follows the dialog then returns
     * early instead of rebuilding the handlers and snapping the screen back to the start layout.
     */
    private boolean waitingPermission = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment. Every log method below sends through this instance.
        analytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_talk_reverse, container, false);

        menuButton = view.findViewById(R.id.main_btn_menu);
        menuButton.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built anew on each tap and anchored to the menu button. Every item
                // goes to handleMenuAction and is reported as consumed.
                PopupMenu popup = new PopupMenu(requireActivity(), menuButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.talk_reverse, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        handleMenuAction(item.getItemId());
                        return true;
                    }
                });
                popup.show();
            }
        }));

        recordButton = view.findViewById(R.id.mainTBtnRec);
        // The toggle's own click sound is off. Its checked state, flipped by the tap before this
        // listener runs, tells beginRecording whether to start or to stop.
        recordButton.setSoundEffectsEnabled(false);
        recordButton.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsAndRecord();
            }
        }));

        stopButton = view.findViewById(R.id.mainBtnStop);
        stopButton.setSoundEffectsEnabled(false);
        stopButton.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
            }
        }));

        controlsContainer = view.findViewById(R.id.main_container_controls);
        playContainer = view.findViewById(R.id.main_container_play);
        progressBar = view.findViewById(R.id.main_progress_time);

        playButton = view.findViewById(R.id.mainBtnPlay);
        playButton.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playForward();
            }
        }));

        reverseButton = view.findViewById(R.id.mainBtnReverse);
        reverseButton.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playReverse();
            }
        }));

        shareContainer = view.findViewById(R.id.main_container_share);

        shareButton = view.findViewById(R.id.mainBtnShare);
        shareButton.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                shareAudio();
            }
        }));

        saveButton = view.findViewById(R.id.mainBtnSave);
        saveButton.setOnClickListener(new DebouncedClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showSaveDialog();
            }
        }));

        tailImage = view.findViewById(R.id.imageview_schweif);

        infoText = view.findViewById(R.id.mainTvInfo);
        FontLoader.applyFont(infoText, "regular", getActivity());

        // The playback and share controls stay hidden until beginRecording shows this container on
        // the first recording.
        controlsContainer.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases any MediaPlayer before the fragment goes away.
        stopPlayer();

        // A recording still running is stopped, so forward.wav is completed and the microphone
        // released.
        if (state == RecordState.RECORDING) {
            try {
                recorder.stop();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops every pending tick of both loops, so no runnable touches the views while paused;
        // onResume later builds fresh handlers and runnables. Both handlers are created in
        // onResume, which runs before any onPause.
        progressHandler.removeCallbacksAndMessages(null);
        playbackHandler.removeCallbacksAndMessages(null);

        stopPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // After the permission dialog closes, the handlers, runnables and layout from the earlier
        // onResume are kept, so a grant can go straight into beginRecording on the current screen.
        if (waitingPermission) {
            waitingPermission = false;
            return;
        }

        // A Handler built here uses the main thread's looper, so both loops update their views on
        // the UI thread.
        progressHandler = new Handler();

        progressRunnable = new Runnable() {

            public void run() {

                // The tick works only while the recorder reports that it is initialized and
                // actually recording. Otherwise it ends quietly without posting again.
                if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED
                        && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

                    // The limit is read on every tick, so a changed preference takes effect during
                    // a recording.
                    int maxMs = ReverseTalkPrefs.getMaxTime(getActivity());

                    // Each tick stands for 100 ms, the same delay it uses when it reposts itself.
                    elapsedMs += 1000 / 10;

                    // Example: with a 10000 ms limit, after 35 ticks elapsedMs is 3500, and the
                    // bar shows round(3500 / 10000 * 100) = 35.
                    int percentage = (int) Math.round(elapsedMs / ((float) maxMs) * 100);

                    progressBar.setProgress(percentage);

                    // Once the limit is reached (after 100 ticks in the example), the recording is
                    // stopped and processed just as if the stop button had been pressed, and no
                    // further tick is posted.
                    if (elapsedMs >= maxMs) {
                        stopRecording();
                    } else {
                        progressHandler.postDelayed(progressRunnable, 1000 / 10);
                    }
                }
            }
        };

        playbackHandler = new Handler();

        playbackRunnable = new Runnable() {

            public void run() {

                if (player != null) {

                    // Example: position 1500 ms in a 3000 ms file gives 1500 * 100 / 3000 = 50
                    // percent.
                    float perc = ((float) player.getCurrentPosition() * 100) / (float) player.getDuration();
                    int percentage = (int) Math.round(perc);

                    progressBar.setProgress(percentage);
                }

                // The loop lives as long as isPlaying is true; the last run after completion
                // clears the bar.
                if (isPlaying) {
                    playbackHandler.postDelayed(playbackRunnable, 1000 / 10);
                } else {
                    progressBar.setProgress(0);
                }
            }
        };

        // Only clears the flag; the next playback tick sees it and resets the progress bar.
        completionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                isPlaying = false;
            }
        };

        // A recording that went on while the screen was away keeps its controls, and its progress
        // tick starts again, so the maximum time still ends it.
        if (state == RecordState.RECORDING) {
            progressHandler.postDelayed(progressRunnable, 1000 / 10);
            return;
        }

        // Every other state, including the initial one and a finished replay, returns to the start
        // layout on resume.
        showStartState();
    }

    /**
     * Stops playback only if it is running, but always releases the player and clears the field,
     * so playFile and the playback tick see that no player exists. Called before each new
     * playback, before recording, on pause and on destroy.
     */
    private void stopPlayer() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    private void checkPermissionsAndRecord() {
        // The same three permissions are checked here and requested below; all three must be
        // granted before recording starts.
        if (TedPermissionUtil.isGranted(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            beginRecording();
        } else {
            waitingPermission = true;

            String rationaleTitle = getString(R.string.permissions_rationale);
            String rationaleBtnText = getString(R.string.permissions_rationale_btn);

            TedPermission.Builder permissionRequest = TedPermission.create();
            permissionRequest.setPermissionListener(permissionListener);
            permissionRequest.setDeniedMessage(getString(R.string.permissions_denied_msg));
            permissionRequest.setDeniedCloseButtonText(R.string.permissions_denied_btn_close);
            permissionRequest.setGotoSettingButtonText(R.string.permissions_denied_btn_settings);
            permissionRequest.setPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            // The rationale is only shown when both its texts are available.
            if (!TextUtils.isEmpty(rationaleTitle) && !TextUtils.isEmpty(rationaleBtnText)) {
                permissionRequest.setRationaleTitle(rationaleTitle);
                permissionRequest.setRationaleConfirmText(rationaleBtnText);
            }
            // The result arrives through permissionListener.
            permissionRequest.check();
        }
    }

    /**
     * A grant goes on into beginRecording, just as a tap with permissions already present would. A
     * denial unchecks the toggle, because the tap had already checked it, and lists the denied
     * permissions in a toast.
     */
    private PermissionListener permissionListener = new PermissionListener() {

        @Override
        public void onPermissionGranted() {
            beginRecording();
        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {
            recordButton.setChecked(false);
            Toast.makeText(requireContext(), getString(R.string.permissions_denied) + "\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    @SuppressLint("NewApi")
    private void playForward() {
        // The count is raised before logging, so the first play after a recording is sent as 1.
        forwardCount++;
        logPlayForward(forwardCount);

        if (ApiLevel.isModern()) {
            // Rotation 0 lets the bar fill in its normal direction for forward playback.
            // playReverse turns it by 180 degrees, so the same bar fills from the other end.
            progressBar.setRotation(0);
        }

        playFile("forward.wav");
    }

    @SuppressLint("NewApi")
    private void playReverse() {
        reverseCount++;
        logPlayReverse(reverseCount);

        if (ApiLevel.isModern()) {
            progressBar.setRotation(180);
        }

        playFile("reverse.wav");
    }

    private void shareAudio() {
        // With this preference on, ReverseAudioTask runs on the recording directory first. A
        // success shares reverseforward.wav; a failure falls back to reverse.wav alone. Without
        // the preference, only reverse.wav is shared.
        if (ReverseTalkPrefs.isShareAlsoForward(getActivity())) {
            ReverseAudioTask task = new ReverseAudioTask(new ReverseCallback() {
                @Override
                public void onResult(boolean success, int messageId) {
                    if (success) {
                        shareFile("reverseforward.wav");
                    } else {
                        shareFile("reverse.wav");
                    }
                }
            }, getRecordDir(requireContext()));
            task.execute();
        } else {
            shareFile("reverse.wav");
        }
    }

    private void recommendApp() {
        logRecommend();

        // A plain-text send intent wrapped in a chooser, so the user picks the target app each
        // time.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recomment_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recomment_text));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.recomment_chooser)));
    }

    private void showSaveDialog() {
        // The view is inflated without a parent because the dialog takes it over through setView.
        View savePromptView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_save, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        alertDialogBuilder.setView(savePromptView);

        final TextView introTextView = savePromptView.findViewById(R.id.dialog_save_textView);
        introTextView.setText(getText(R.string.dialog_save_intro));

        final EditText editText = savePromptView.findViewById(R.id.dialog_save_editText);
        // The suggested name comes from DailyFileNamer and is kept in finalFileName, so the OK
        // handler can tell whether the user changed it.
        String fileName = DailyFileNamer.nextFileName(requireActivity());
        editText.setText(fileName);

        // Position cursor at end of filename.
        editText.setSelection(editText.getText().length());

        final String finalFileName = fileName;
        // Not cancelable, so the dialog closes only through one of its two buttons.
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_save_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String userFileName = editText.getText().toString();
                                boolean success = saveRecording(userFileName);
                                if (success) {
                                    logSave(userFileName);
                                }
                                // The run count advances only when the suggested name was kept and
                                // both copies succeeded. A name the user typed, or a failed save,
                                // does not use up the next suggestion.
                                if (userFileName.equals(finalFileName) && success) {
                                    DailyFileNamer.incrementRunCount(requireActivity());
                                }
                            }
                        }
                )
                .setNegativeButton(getString(R.string.dialog_save_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showProcessingState() {

        // Returns without touching layout or state when the fragment has no context, because
        // loading the animation below needs one.
        Context context = getContext();
        if (context == null) {
            return;
        }

        recordButton.setVisibility(View.VISIBLE);

        // The record button goes back to full size before it starts spinning.
        recordButton.setScaleX(1f);
        recordButton.setScaleY(1f);

        // Kept in the field so showReplayingState and showStartState can cancel it. fillAfter
        // holds the last frame until then.
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        rotateAnimation.setFillAfter(true);
        recordButton.startAnimation(rotateAnimation);

        progressBar.setVisibility(View.INVISIBLE);
        playContainer.setVisibility(View.INVISIBLE);
        shareContainer.setVisibility(View.INVISIBLE);

        state = RecordState.PROCESSING;
    }

    @SuppressLint("NewApi")
    private void showRecordingState() {
        // When ApiLevel.isModern is true, views move with 300 ms property animations; otherwise
        // only their visibility changes.
        if (ApiLevel.isModern()) {
            recordButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            // The first recording fades the progress bar in while it slides up from 200 pixels
            // below.
            if (isFirstShow) {
                isFirstShow = false;

                progressBar.setAlpha(0);
                progressBar.setTranslationY(200);

                // withLayer renders the view in a hardware layer for the length of the animation.
                // The other branch runs the same animation without it.
                if (ApiLevel.supportsHardwareLayers()) {
                    progressBar.animate()
                            .translationY(0)
                            .alpha(1)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .withLayer()
                            .start();
                } else {
                    progressBar.animate()
                            .translationY(0)
                            .alpha(1)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .start();
                }

                playContainer.setVisibility(View.INVISIBLE);
                shareContainer.setVisibility(View.INVISIBLE);
            } else {
                // Later recordings start from the replay layout, where the bar was lifted by 40
                // pixels and the record button shrunk to 0.75 and raised by 20. Both slide back to
                // their rest positions here.
                if (ApiLevel.supportsHardwareLayers()) {
                    progressBar.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .withLayer()
                            .start();
                } else {
                    progressBar.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .start();
                }

                if (ApiLevel.supportsHardwareLayers()) {
                    recordButton.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .withLayer()
                            .start();
                } else {
                    recordButton.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator())
                            .setDuration(300)
                            .start();
                }

                playContainer.setVisibility(View.INVISIBLE);
                shareContainer.setVisibility(View.INVISIBLE);
            }

            // The stop button always fades in from 200 pixels below, whether the start layout or
            // the replay layout had hidden it.
            stopButton.setVisibility(View.VISIBLE);

            stopButton.setAlpha(0);
            stopButton.setTranslationY(200);

            if (ApiLevel.supportsHardwareLayers()) {
                stopButton.animate()
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withLayer()
                        .start();
            } else {
                stopButton.animate()
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }

        } else {
            recordButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            stopButton.setVisibility(View.VISIBLE);

            playContainer.setVisibility(View.INVISIBLE);
            shareContainer.setVisibility(View.INVISIBLE);
        }

        state = RecordState.RECORDING;
    }

    @SuppressLint("NewApi")
    private void showReplayingState() {
        // Unchecks the toggle, so the next tap on it starts a new recording.
        recordButton.setChecked(false);

        if (ApiLevel.isModern()) {
            // Stops the spin started by showProcessingState, whose fillAfter would otherwise keep
            // the button at its last rotation.
            if (this.rotateAnimation != null && this.rotateAnimation.hasStarted()) {
                rotateAnimation.cancel();
                rotateAnimation.reset();

                recordButton.clearAnimation();
            }

            recordButton.setVisibility(View.VISIBLE);

            if (ApiLevel.supportsHardwareLayers()) {
                // The record button shrinks to three quarters and rises 20 pixels to make room for
                // the playback controls.
                recordButton.animate()
                        .scaleX(0.75f)
                        .scaleY(0.75f)
                        .translationY(-20)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withLayer()
                        .start();
            } else {
                recordButton.animate()
                        .scaleX(0.75f)
                        .scaleY(0.75f)
                        .translationY(-20)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }

            progressBar.setVisibility(View.VISIBLE);

            if (ApiLevel.supportsHardwareLayers()) {
                progressBar.animate()
                        .translationY(-40)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withLayer()
                        .start();
            } else {
                progressBar.animate()
                        .translationY(-40)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }

            stopButton.setVisibility(View.VISIBLE);

            if (ApiLevel.supportsHardwareLayers()) {
                // translationYBy moves the stop button 200 pixels up from where it is while it
                // fades out. It becomes GONE only when the animation ends, so it does not vanish
                // midway.
                stopButton.animate()
                        .translationYBy(-200)
                        .alpha(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withEndAction(new Runnable() {
                            public void run() {
                                stopButton.setVisibility(View.GONE);
                            }
                        })
                        .withLayer()
                        .start();
            } else {
                stopButton.setVisibility(View.GONE);
            }

            // The tail image stays hidden until the share container has arrived and reappears in
            // that animation's end action; without hardware layers it is shown at once.
            tailImage.setVisibility(View.INVISIBLE);

            playContainer.setVisibility(View.VISIBLE);

            playContainer.setAlpha(0);
            playContainer.setTranslationY(200);

            if (ApiLevel.supportsHardwareLayers()) {
                playContainer.animate()
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withLayer()
                        .start();
            } else {
                playContainer.animate()
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }

            shareContainer.setVisibility(View.VISIBLE);

            shareContainer.setAlpha(0);
            shareContainer.setTranslationY(200);

            if (ApiLevel.supportsHardwareLayers()) {
                // The share row starts 300 ms after the play row, so the two rows arrive one after
                // the other.
                shareContainer.animate()
                        .setStartDelay(300)
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withEndAction(new Runnable() {
                            public void run() {
                                tailImage.setVisibility(View.VISIBLE);
                            }
                        })
                        .withLayer()
                        .start();
            } else {
                shareContainer.animate()
                        .setStartDelay(300)
                        .translationY(0)
                        .alpha(1)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();

                tailImage.setVisibility(View.VISIBLE);
            }
        } else {
            recordButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            playContainer.setVisibility(View.VISIBLE);
            shareContainer.setVisibility(View.VISIBLE);
        }

        state = RecordState.REPLAYING;
    }

    @SuppressLint("NewApi")
    private void showStartState() {
        if (ApiLevel.isModern()) {
            if (this.rotateAnimation != null && this.rotateAnimation.hasStarted()) {
                rotateAnimation.cancel();
                rotateAnimation.reset();

                recordButton.clearAnimation();
            }

            // The button is placed at the replay position (scale 0.75, 20 pixels up) and grows
            // back from there. The start layout therefore animates in the same way after a replay,
            // a failed stop or the first resume.
            recordButton.clearAnimation();
            recordButton.setVisibility(View.VISIBLE);
            recordButton.setTranslationY(-20);
            recordButton.setScaleX(0.75f);
            recordButton.setScaleY(0.75f);

            if (ApiLevel.supportsHardwareLayers()) {
                recordButton.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .withLayer()
                        .start();
            } else {
                recordButton.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator())
                        .setDuration(300)
                        .start();
            }

            progressBar.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.INVISIBLE);

            // Here the play and share rows become GONE and take no space; the fallback branch only
            // makes them INVISIBLE.
            playContainer.setVisibility(View.GONE);
            shareContainer.setVisibility(View.GONE);
        } else {
            recordButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.INVISIBLE);

            playContainer.setVisibility(View.INVISIBLE);
            shareContainer.setVisibility(View.INVISIBLE);
        }

        state = RecordState.START;
    }

    private void beginRecording() {
        // On the first tap, the info text gives way to the controls, and it stays hidden after
        // that.
        infoText.setVisibility(View.GONE);
        controlsContainer.setVisibility(View.VISIBLE);

        // The round counter rises on every tap, starting or stopping, before any interstitial
        // check.
        ReverseTalkPrefs.incrementRounds(requireContext());

        // Only a starting tap, with an interstitial ready in the host activity, can be diverted.
        // If the preferences allow one and it is shown, the toggle is reset and no recording
        // starts.
        if (recordButton.isChecked() && ((InterstitialController) requireActivity()).isInterstitialReady()) {
            Logger.logObject(this, "check shouldShowInterstitial");
            if (ReverseTalkPrefs.shouldShowInterstitial(requireActivity())
                    && ((InterstitialController) requireActivity()).showInterstitial()) {
                recordButton.setChecked(false);
                return;
            }
        }

        if (recordButton.isChecked()) {
            String storageState = Environment.getExternalStorageState();

            // Recording needs external storage reported as mounted or shared. Any other state,
            // including null, shows the storage error.
            if (storageState != null && (storageState.equals(Environment.MEDIA_MOUNTED)
                    || storageState.equals(Environment.MEDIA_SHARED))) {
                try {
                    // Each recording overwrites forward.wav in the same directory, the file that
                    // playback, sharing and saving read.
                    File wavFile = new File(getRecordDir(requireContext()), "forward.wav");
                    logRecordStart(ReverseTalkPrefs.getRounds(requireContext()));
                    forwardCount = 0;
                    reverseCount = 0;
                    startRecording(wavFile);
                } catch (Exception e) {
                    MessageUtil.showMessage(getActivity(), R.string.error_no_external_storage_mounted);
                }
            } else {
                MessageUtil.showMessage(getActivity(), R.string.error_no_external_storage_mounted);
            }
        } else {
            // An unchecked toggle means this tap ended a running recording.
            stopRecording();
        }
    }

    private void stopRecording() {

        // The counter is cleared before stopping, so a later tick or recording starts from 0.
        elapsedMs = 0;
        progressBar.setProgress(0);

        // If the recorder cannot be stopped, the exception is logged to Crashlytics and the screen
        // returns to the start layout without processing.
        try {
            recorder.stop();
        } catch (Exception e) {
            Crashlytics.logException(e);
            showStartState();
            return;
        }

        Context context = getContext();
        // A detached fragment skips processing, because the task and its callback need a context.
        if (context == null) {
            return;
        }

        showProcessingState();

        // NormalizeReverseTask works on the files in the recording directory and normalizes when
        // the preference says so. Its callback shows the replay layout on success, or the start
        // layout plus the reported message id on failure.
        NormalizeReverseTask task = new NormalizeReverseTask(new ReverseCallback() {
            @Override
            public void onResult(boolean success, int messageId) {
                if (success) {
                    showReplayingState();
                } else {
                    showStartState();
                    MessageUtil.showMessage(requireContext(), messageId);
                }
            }
        }, getRecordDir(requireContext()), ReverseTalkPrefs.isNormalize(requireContext()));
        task.execute();
    }

    private void logOpenInfo() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "open_info");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "open info");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "setting");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    private void logRecommend() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "recommend");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "recommendation intent");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "recommendation");
        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
    }

    private PcmSource buildRecorderConfig() {

        // Microphone input as mono 16-bit PCM at 22050 samples per second.
        PcmSource.Default source = new PcmSource.Default(new AudioRecordConfig.Default(MediaRecorder.AudioSource.MIC,
                AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 22050));
        PcmSource.Wrapper wrappedSource = new PcmSource.Wrapper(source);

        return new PcmSource.OuterWrapper(wrappedSource);
    }

    private void prepareRecorder(File wavFile) {

        // The chunk listener is empty, so audio only goes to the file.
        Transport.Default transport = new Transport.Default(buildRecorderConfig(), new Transport.ChunkListener() {
            @Override
            public void onChunk(AudioChunk chunk) {

            }
        });

        // Recorders.wav ties the recorder to wavFile; startRecording reuses it for as long as it
        // stays initialized.
        recorder = Recorders.wav(transport, wavFile);
    }

    private void shareFile(String fileName) {
        File wavFile = new File(getRecordDir(requireContext()), fileName);
        // A missing file is skipped without any message or event.
        if (wavFile.exists()) {
            logShare(fileName);

            // The file is handed out as a FileProvider content URI with a read grant, not as a
            // file path.
            Uri audioUri = FileProvider.getUriForFile(requireContext(), "de.telvalix.android.reversetalk.fileprovider", wavFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            shareIntent.setType("audio/wav");
            shareIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_audio)));
        }
    }

    @SuppressLint("NewApi")
    private void startRecording(File wavFile) {
        Logger.log("***REC***");

        if (ApiLevel.isModern()) {
            progressBar.setRotation(0);
        }

        // Playback is stopped first, so the player is released before the microphone is in use.
        stopPlayer();

        // Reuse a recorder that is already initialized.
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            prepareRecorder(wavFile);
        }

        // A reused recorder still writes to the file it was built with; beginRecording always
        // passes forward.wav in the same directory.
        recorder.start();

        elapsedMs = 0;
        progressBar.setProgress(0);
        // The first progress tick comes 100 ms after the start. showRecordingState then sets the
        // state to RECORDING, which onResume and onDestroy check.
        progressHandler.postDelayed(progressRunnable, 1000 / 10);

        showRecordingState();
    }

    private void handleMenuAction(int id) {
        // Ids other than the three actions are ignored.
        switch (id) {
            case (R.id.action_settings): {
                Intent i = new Intent(getActivity(), InfoActivity.class);
                startActivity(i);
                logOpenInfo();
                break;
            }
            case (R.id.action_rate): {
                ((TalkReverseActivity) requireActivity()).rateApp();
                break;
            }
            case (R.id.action_recommend): {
                recommendApp();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sends SELECT_CONTENT with the reverse play count since the current recording as QUANTITY.
     */
    private void logPlayReverse(int numTimes) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "play_rev");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "play reverse");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio");
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, numTimes);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private boolean saveRecording(String userFileName) {
        boolean result = false;

        // Both copies go to Music/ReverseTalk under the external storage root, named from the
        // user's text plus _forward.wav or _reverse.wav.
        String savedMusicDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/ReverseTalk/";
        File outDir = new File(savedMusicDir);
        boolean copySuccess1 = true;
        try {
            // The directory is created only if the path is missing or is not a directory. An
            // exception here marks the forward copy as failed, and a later successful copy does
            // not clear that.
            if (!outDir.exists() || !outDir.isDirectory()) {
                outDir.mkdirs();
            }
        } catch (Exception e) {
            copySuccess1 = false;
        }

        // Copy 'forward' file to Music directory.
        File inFile1 = new File(getRecordDir(requireContext()), "forward.wav");
        String copyFileName1 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/ReverseTalk/" + userFileName + "_forward.wav";
        File outFile1 = new File(copyFileName1);
        try {
            // A missing source file counts as a failed copy rather than as an error.
            if (inFile1.exists()) {
                Files.copy(inFile1, outFile1);
            } else {
                copySuccess1 = false;
            }
        } catch (IOException e) {
            copySuccess1 = false;
        }

        // Copy 'reverse' file to Music directory.
        File inFile2 = new File(getRecordDir(requireContext()), "reverse.wav");
        String copyFileName2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/ReverseTalk/" + userFileName + "_reverse.wav";
        File outFile2 = new File(copyFileName2);
        boolean copySuccess2 = true;
        try {
            if (inFile2.exists()) {
                Files.copy(inFile2, outFile2);
            } else {
                copySuccess2 = false;
            }
        } catch (IOException e) {
            copySuccess2 = false;
        }

        // Report whether both files were copied.
        if (copySuccess1 && copySuccess2) {
            result = true;
            MessageUtil.showMessage(getActivity(), R.string.success_saving_reverse_to_music);
        } else {
            MessageUtil.showMessage(getActivity(), R.string.error_saving_reverse_to_music);
        }

        // Add output file to the Music Provider, so it shows up in the user's music player
        if (outFile1.exists()) {
            Intent scanFileIntent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent1.setData(Uri.fromFile(outFile1));
            // Each output file that exists is scanned, even when the other copy failed, so half of
            // a pair still shows up in media apps.
            getActivity().sendBroadcast(scanFileIntent1);
        }
        if (outFile2.exists()) {
            Intent scanFileIntent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent2.setData(Uri.fromFile(outFile2));
            getActivity().sendBroadcast(scanFileIntent2);
        }

        // True only when both copies succeeded; showSaveDialog uses it to log the save and to
        // advance the suggested name.
        return result;
    }

    private void logSave(String userFileName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "save");
        // The item name is the file name the user typed.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, userFileName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void logPlayForward(int numTimes) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "play_nor");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "play normal");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio");
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, numTimes);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Replaces any current player, prepares the file synchronously and starts the playback tick. A
     * failure in any of these steps shows the recording error message.
     */
    private void playFile(String fileName) {
        try {

            progressBar.setProgress(0);
            stopPlayer();

            player = new MediaPlayer();
            // STREAM_MUSIC ties playback to the media volume.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(completionListener);
            // The recording directory plus the given name, either forward.wav or reverse.wav.
            String filePath = getRecordDir(requireContext()).getAbsolutePath() + "/" + fileName;
            player.setDataSource(filePath);
            player.prepare();
            isPlaying = true;

            // post instead of postDelayed, so the bar updates at once and then every 100 ms while
            // isPlaying holds.
            playbackHandler.post(playbackRunnable);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    mp.start();

                    mp.setOnPreparedListener(null);
                }
            });
        } catch (Exception e) {
            MessageUtil.showMessage(getActivity(), R.string.error_recording);
        }
    }

    private void logRecordStart(int numRecords) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "rec");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "start recording");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio");
        // QUANTITY carries the round counter that beginRecording raised for this tap.
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, numRecords);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void logShare(String fileName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "prepareShare");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, fileName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "audio");
        // Sent with the name of the file actually shared, which shows whether the forward part was
        // included.
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    /**
     * Returns the app's first external files directory, where forward.wav, reverse.wav and
     * reverseforward.wav are read and written, or null when the lookup yields no entries.
     */
    private static File getRecordDir(Context context) {

        File[] external = ContextCompat.getExternalFilesDirs(context, null);
        if (external.length > 0) {
            return external[0];
        }

        return null;
    }
}
