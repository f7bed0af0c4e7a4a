/*
 * Robolectric tests that drive the main screen through TalkReverseActivity and its RecordFragment.
 * They cover recording from a stubbed AudioRecord into forward.wav, stopping into normalized
 * forward and reverse WAV files, playback, sharing, saving to the music folder, the menu, the
 * permission flow, the every-fifth-round ad and storage failures. Results are read from the files
 * in the app's first external files dir, from view visibility, toasts and dialogs, and from
 * started intents. Main-looper time advances only through idle(), while the recording writes from
 * another thread, so record() waits in real time for the file to fill.
 */
package de.telvalix.android.reversetalk;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import com.dftztz.gj.R;
import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import de.telvalix.android.reversetalk.view.InfoActivity;
import de.telvalix.android.reversetalk.view.RecordFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The main screen's jobs, from the launcher activity through its views.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    private Application app;
    private ActivityController<TalkReverseActivity> controller;
    private TalkReverseActivity activity;
    private File dir;

    @Before
    public void setUp() {
        // Storage counts as mounted by default; the failure tests switch it off.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the permission library's content provider under this authority so the library
        // can run inside the test.
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.dftztz.gj.tedpermissionprovider");
        app = RuntimeEnvironment.getApplication();
        // With all three permissions granted, tapping record starts at once instead of opening the
        // permission screen.
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        // Runs each AsyncTask's background work inline on the thread that executes it. After a tap
        // the files are already written, and only the results posted to the main looper wait for
        // idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        controller = Robolectric.buildActivity(TalkReverseActivity.class).setup();
        activity = controller.get();
        // The screen keeps forward.wav, reverse.wav and reverseforward.wav in this first external
        // files dir.
        dir = app.getExternalFilesDirs(null)[0];
    }

    @Test
    public void launchShowsTheRecordScreen() {
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecordFragment);
        assertTrue(view(R.id.mainTvInfo).isShown());
        assertTrue(view(R.id.mainTBtnRec).isShown());
        assertTrue(view(R.id.main_btn_menu).isShown());
        // The playback and share controls stay hidden until a recording exists.
        assertEquals(View.GONE, view(R.id.main_container_controls).getVisibility());
    }

    @Test
    public void recordWritesForwardWavAndAdvancesTheProgress() throws Exception {
        // 2205 samples last 0.1 s at 22050 samples a second.
        record(tone(2205, 32767));
        // Advancing 300 ms of looper time moves the progress bar to 1.
        idle(300);
        assertEquals(1, ((ProgressBar) view(R.id.main_progress_time)).getProgress());
        assertTrue(view(R.id.mainBtnStop).isShown());
        assertFalse(view(R.id.mainTvInfo).isShown());

        // Ending the activity during a recording still leaves a header whose data-size field, at
        // byte 40, counts all 4410 sample bytes.
        controller.pause().stop().destroy();
        assertEquals(2 * 2205, wav("forward.wav").getInt(40));
    }

    @Test
    public void recordingStopsByItselfAtTheMaxTime() throws Exception {
        // With a 5000 ms limit, the automatic stop must fall between 4900 and 6900 ms of looper
        // time, the window that the idles below bracket.
        ReverseTalkPrefs.setMaxTime(app, 5000);
        record(tone(100, 32767));
        idle(2000);
        // Pausing and resuming the activity must not end the recording.
        controller.pause().resume();
        assertTrue(view(R.id.mainBtnStop).isShown());
        idle(2900);
        // At 4900 ms nothing has been processed yet.
        assertFalse(new File(dir, "reverse.wav").exists());
        idle(2000);
        // At 6900 ms the automatic stop has written reverse.wav and shown the play controls.
        assertTrue(new File(dir, "reverse.wav").exists());
        assertTrue(view(R.id.main_container_play).isShown());
    }

    @Test
    public void stopWritesTheWavAndItsNormalizedReverse() throws Exception {
        // A peak of 16384 is half of full scale, so normalizing must change every nonzero sample.
        short[] fed = tone(2205, 16384);
        record(fed);
        stop();

        ByteBuffer forward = wav("forward.wav");
        // The file is a 44-byte header plus 2 bytes per mono 16-bit sample.
        assertEquals(44 + 2 * fed.length, forward.limit());
        assertEquals("RIFF", text(forward, 0));
        // The RIFF size is the file length minus the 8 bytes of the RIFF id and the size field
        // itself.
        assertEquals(36 + 2 * fed.length, forward.getInt(4));
        assertEquals("WAVEfmt ", text(forward, 8) + text(forward, 12));
        // Format 1 (PCM), one channel, 22050 Hz, 44100 bytes a second (22050 × 2) and 16 bits per
        // sample.
        assertEquals(1, forward.getShort(20));
        assertEquals(1, forward.getShort(22));
        assertEquals(22050, forward.getInt(24));
        assertEquals(44100, forward.getInt(28));
        assertEquals(16, forward.getShort(34));
        assertEquals(2 * fed.length, forward.getInt(40));

        ByteBuffer reverse = wav("reverse.wav");
        int peak = 0;
        for (short sample : fed) {
            peak = Math.max(peak, Math.abs(sample));
        }
        for (int i = 0; i < fed.length; i++) {
            // The expected values use the same integer arithmetic, which truncates toward zero.
            // For example, 8192 at peak 16384 gives 8192 × 32767 / 16384 = 16383. The product fits
            // in an int because no sample's magnitude exceeds 32768.
            short normalized = (short) (fed[i] * 32767 / peak);
            // Both files hold the normalized samples; in reverse.wav, sample i sits at position
            // length − 1 − i.
            assertEquals(normalized, forward.getShort(44 + 2 * i));
            assertEquals(normalized, reverse.getShort(44 + 2 * (fed.length - 1 - i)));
        }
        assertTrue(view(R.id.main_container_play).isShown());
        assertTrue(view(R.id.main_container_share).isShown());
        // The record toggle is released once processing ends.
        assertFalse(((ToggleButton) view(R.id.mainTBtnRec)).isChecked());
    }

    @Test
    public void playForwardAndReverseHandTheFilesToAPlayer() throws Exception {
        record(tone(2205, 32767));
        stop();
        for (String name : new String[]{"forward.wav", "reverse.wav"}) {
            // ShadowMediaPlayer needs media info for each path before that path can be prepared:
            // here a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, name).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Keeps the shadow of the most recently created player so its data source can be checked.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        ProgressBar progress = (ProgressBar) view(R.id.main_progress_time);

        view(R.id.mainBtnPlay).performClick();
        idle(500);
        assertEquals(DataSource.toDataSource(new File(dir, "forward.wav").getAbsolutePath()), player[0].getDataSource());
        // Halfway through the 1000 ms clip, the bar sits between 30 and 50.
        assertTrue(progress.getProgress() > 30 && progress.getProgress() <= 50);
        // Rotation 0 leaves the bar in its normal direction for forward playback.
        assertEquals(0f, progress.getRotation(), 0f);
        idle(1000);
        // After the clip has ended, the bar is reset to 0.
        assertEquals(0, progress.getProgress());

        view(R.id.mainBtnReverse).performClick();
        idle(500);
        assertEquals(DataSource.toDataSource(new File(dir, "reverse.wav").getAbsolutePath()), player[0].getDataSource());
        assertTrue(progress.getProgress() > 30);
        // Reverse playback turns the bar 180 degrees, so it fills the other way.
        assertEquals(180f, progress.getRotation(), 0f);
    }

    @Test
    public void shareSendsReverseWavOrReverseForwardWav() throws Exception {
        short[] fed = tone(2205, 32767);
        // A nonzero last sample keeps the file from ending in zero bytes, so the byte comparison
        // below cannot pass on zeros alone.
        fed[fed.length - 1] = 0x1234;
        record(fed);
        stop();

        view(R.id.mainBtnShare).performClick();
        // With share-also-forward off by default, only reverse.wav is sent.
        assertEquals("reverse.wav", sharedUri().getLastPathSegment());

        ReverseTalkPrefs.setShareAlsoForward(app, true);
        // Moves the clock past the 500 ms interval of DebouncedClickListener before share is
        // tapped again.
        idle(600);
        view(R.id.mainBtnShare).performClick();
        // Lets posted work finish before the started intent is read.
        idle(0);
        Uri uri = sharedUri();
        // The stream is a content URI under this authority, not a file path.
        assertEquals("de.telvalix.android.reversetalk.fileprovider", uri.getAuthority());
        assertEquals("reverseforward.wav", uri.getLastPathSegment());
        byte[] forward = Files.readAllBytes(new File(dir, "forward.wav").toPath());
        byte[] both = Files.readAllBytes(new File(dir, "reverseforward.wav").toPath());
        // The combined file must end with the forward samples, so its last two bytes equal those
        // of forward.wav.
        assertTrue(forward[forward.length - 1] != 0);
        assertEquals(forward[forward.length - 2], both[both.length - 2]);
        assertEquals(forward[forward.length - 1], both[both.length - 1]);
    }

    @Test
    public void saveCopiesBothFilesAndAdvancesTheKeptName() throws Exception {
        record(tone(2205, 32767));
        stop();
        // Keeps the proposed name: today's date in eight digits followed by run 1, from
        // DailyFileNamer.
        String kept = saveDialogName(null);
        assertTrue(kept.matches("\\d{8}_1"));
        // Both copies go to Music/ReverseTalk on external storage, prefixed with the chosen name.
        File music = new File(Environment.getExternalStorageDirectory(), "Music/ReverseTalk");
        assertArrayEquals(Files.readAllBytes(new File(dir, "reverse.wav").toPath()),
                Files.readAllBytes(new File(music, kept + "_reverse.wav").toPath()));
        assertTrue(new File(music, kept + "_forward.wav").exists());
        assertEquals(app.getString(R.string.success_saving_reverse_to_music), ShadowToast.getTextOfLatestToast());
        // One save sends two broadcasts.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());

        // Clears the 500 ms click window before save is tapped again.
        idle(600);
        String edited = saveDialogName("mine");
        // Saving under the proposed name advanced the count, so the next proposal ends in _2.
        assertEquals(kept.replace("_1", "_2"), edited);
        assertTrue(new File(music, "mine_forward.wav").exists());
        idle(600);
        // Saving under a typed name did not advance the count, so the proposal is still the _2
        // one.
        assertEquals(edited, saveDialogName(null));
    }

    @Test
    public void menuOpensSettingsRatesAndRecommends() {
        // Item 0 opens the settings screen.
        menu(0);
        assertEquals(InfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        menu(1);
        // Item 1 opens the store page for this package.
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.dftztz.gj", rate.getDataString());

        menu(2);
        // Item 2 starts a chooser whose EXTRA_INTENT is a plain-text send intent.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.recomment_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.recomment_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void permissionsAreAskedForAndGrantedStartsTheRecording() {
        // Without the permissions, tapping record opens the permission library's screen instead of
        // recording.
        shadowOf(app).denyPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        TedPermissionActivity request = askForPermissions();
        // Granting before the answer makes every result granted, which starts the recording.
        shadowOf(app).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        answer(request);
        assertTrue(new File(dir, "forward.wav").exists());
        assertTrue(view(R.id.mainBtnStop).isShown());
    }

    @Test
    public void deniedPermissionsUncheckTheToggleAndSayWhich() {
        shadowOf(app).denyPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        answer(askForPermissions());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(((ToggleButton) view(R.id.mainTBtnRec)).isChecked());
        // The toast is the denied message, a newline, then the denied permissions in brackets.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.permissions_denied) + "\n["));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(RECORD_AUDIO));
        assertFalse(new File(dir, "forward.wav").exists());
    }

    @Test
    public void everyFifthRoundShowsTheAdInsteadOfRecording() {
        // Four increments leave the stored round count at 4 before the tap.
        for (int i = 0; i < 4; i++) {
            ReverseTalkPrefs.incrementRounds(app);
        }
        view(R.id.mainTBtnRec).performClick();
        idle(0);
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());
        assertTrue(shadowOf(ad).getMessage().toString().contains("stands in for an interstitial ad"));
        // The ad dialog replaces the recording: the toggle is released and no file is written.
        assertFalse(((ToggleButton) view(R.id.mainTBtnRec)).isChecked());
        assertFalse(new File(dir, "forward.wav").exists());
        // The activity still reports an ad as ready afterwards.
        assertTrue(activity.isInterstitialReady());
    }

    @Test
    public void withoutStorageRecordingShowsTheError() {
        // With storage gone, the tap only shows the error toast; no file is written and no
        // recording controls appear.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        view(R.id.mainTBtnRec).performClick();
        assertEquals(app.getString(R.string.error_no_external_storage_mounted), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, "forward.wav").exists());
        assertFalse(view(R.id.mainBtnStop).isShown());
    }

    @Test
    public void aProcessingFailureShowsTheErrorAndTheStartState() throws Exception {
        record(tone(2205, 32767));
        // Storage goes away between recording and stop, so the processing that the stop starts
        // fails.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        stop();
        assertEquals(app.getString(R.string.error_no_external_storage_mounted), ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.mainBtnStop).isShown());
        // The screen returns to its starting state with the play controls gone.
        assertEquals(View.GONE, view(R.id.main_container_play).getVisibility());
        assertFalse(new File(dir, "reverse.wav").exists());
    }

    @After
    public void stopARecordingLeftRunning() {
        // Stops a recording left running so its writing thread does not outlive the test; the null
        // check covers a view that can no longer be found.
        if (view(R.id.mainBtnStop) != null && view(R.id.mainBtnStop).isShown()) {
            stop();
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs whatever falls due; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** A sine of the given peak at 441 Hz, 22050 samples a second. */
    private static short[] tone(int length, int peak) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            // A period of 50 samples gives 22050 / 50 = 441 Hz. Rounding peak × sin keeps every
            // value within ±peak.
            samples[i] = (short) Math.round(peak * Math.sin(2 * Math.PI * i / 50));
        }
        return samples;
    }

    /** Taps the record toggle with the samples fed to the AudioRecord, and waits until they are in forward.wav. */
    private void record(short[] samples) throws Exception {
        // Little-endian bytes, the sample order of a WAV file.
        final ByteBuffer pcm = ByteBuffer.allocate(2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                // Hands out at most the bytes that remain; once they are used up, every read
                // returns 0 and adds nothing more to the file.
                int n = Math.min(size, pcm.remaining());
                pcm.get(audioData, offset, n);
                return n;
            }
        });
        view(R.id.mainTBtnRec).performClick();
        File forward = new File(dir, "forward.wav");
        long end = System.currentTimeMillis() + 5000;
        // Polls the real clock because the file is written off the main thread. After 5 s it gives
        // up and leaves the assert to report the length.
        while (forward.length() < 44 + 2 * samples.length && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(44 + 2 * samples.length, forward.length());
    }

    private void stop() {
        view(R.id.mainBtnStop).performClick();
        idle(0);
    }

    private ByteBuffer wav(String name) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(new File(dir, name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String text(ByteBuffer buffer, int offset) {
        // Reads four header bytes as text in the platform charset, which is enough for the ASCII
        // chunk ids.
        return new String(buffer.array(), offset, 4);
    }

    private Uri sharedUri() {
        // The next started activity is a chooser whose EXTRA_INTENT holds the send intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/wav", send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** Opens the save dialog, types the name unless it is null, taps OK, and returns the name used. */
    private String saveDialogName(String name) {
        view(R.id.mainBtnSave).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText editText = dialog.findViewById(R.id.dialog_save_editText);
        // Reads the proposal before any typing, so the return value is the proposed name even when
        // another name is typed.
        String proposed = editText.getText().toString();
        if (name != null) {
            editText.setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return proposed;
    }

    private void menu(int position) {
        // Waits past the 500 ms click window so that repeated menu taps within one test are not
        // dropped.
        idle(600);
        view(R.id.main_btn_menu).performClick();
        idle(0);
        // The menu is a popup window whose content is a ListView.
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle(0);
    }

    /** Taps record without the permissions, and starts the permission screen that this opens. */
    private TedPermissionActivity askForPermissions() {
        view(R.id.mainTBtnRec).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TedPermissionActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without running them, so the permission screen is
        // built and set up here.
        return Robolectric.buildActivity(TedPermissionActivity.class, intent).setup().get();
    }

    /** Answers the permission request with the permissions as they now stand. */
    private void answer(TedPermissionActivity request) {
        String[] permissions = {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            // The results mirror the current grants, so a test sets the outcome by granting or
            // denying before it calls this.
            results[i] = app.checkSelfPermission(permissions[i]);
        }
        request.onRequestPermissionsResult(TedPermissionActivity.REQ_CODE_PERMISSION_REQUEST, permissions, results);
        idle(0);
    }
}
