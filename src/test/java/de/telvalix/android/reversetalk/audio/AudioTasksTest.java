/*
 * Tests the two audio tasks directly. Each test calls doInBackground and then onPostExecute on the
 * test thread, with no executor, and reads the results from the callback's fields and from the
 * files in the external files dir. writeForward makes a mono WAV with a 44-byte header.
 * NormalizeReverseTask rewrites that file, normalized when asked, and writes reverse.wav;
 * ReverseAudioTask writes reverseforward.wav.
 */
package de.telvalix.android.reversetalk.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dftztz.gj.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioTasksTest {

    private File dir;
    /**
     * Set by the callback: the outcome and, on failure, a string resource id.
     */
    private boolean success;
    private int errorResId;
    private final ReverseCallback callback = new ReverseCallback() {
        @Override
        public void onResult(boolean ok, int messageId) {
            success = ok;
            errorResId = messageId;
        }
    };

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    @Test
    public void normalizeScalesThePeakTo32767AndReverses() throws Exception {
        // Peak 16384, so each sample is scaled by 32767 / 16384 with truncation: 16384 → 32767,
        // −8192 → −16383 (−16383.5 cut toward zero), 100 → 199.
        byte[] header = writeForward((short) 16384, (short) -8192, (short) 100);
        normalizeReverse(true);
        assertTrue(success);
        assertArrayEquals(new short[]{32767, -16383, 199}, samples("forward.wav"));
        assertArrayEquals(new short[]{199, -16383, 32767}, samples("reverse.wav"));
        // reverse.wav keeps forward.wav's 44-byte header unchanged.
        assertArrayEquals(header, Arrays.copyOf(Files.readAllBytes(new File(dir, "reverse.wav").toPath()), 44));

        // The peak is taken as an absolute value: |−32768| = 32768, so 16384 → 16383, −32768 →
        // −32767 and 100 → 99.
        writeForward((short) 16384, (short) -32768, (short) 100);
        normalizeReverse(true);
        assertArrayEquals(new short[]{16383, -32767, 99}, samples("forward.wav"));
    }

    @Test
    public void quietOrUnnormalizedRecordingsAreOnlyReversed() throws Exception {
        writeForward((short) 1500, (short) -3, (short) 7);
        // A peak of 1500 leaves the samples unchanged; only the reverse is written.
        normalizeReverse(true);
        assertArrayEquals(new short[]{1500, -3, 7}, samples("forward.wav"));
        assertArrayEquals(new short[]{7, -3, 1500}, samples("reverse.wav"));

        writeForward((short) 16384, (short) 2);
        // With normalize off, even a 16384 peak is left as it is.
        normalizeReverse(false);
        assertArrayEquals(new short[]{16384, 2}, samples("forward.wav"));
        assertArrayEquals(new short[]{2, 16384}, samples("reverse.wav"));
    }

    @Test
    public void reverseForwardHoldsTheSamplesBackwardsThenForwards() throws Exception {
        writeForward((short) 1, (short) 2, (short) 0x1234);
        ReverseAudioTask task = new ReverseAudioTask(callback, dir);
        // Called directly, so the task never runs on an executor or another thread.
        task.onPostExecute(task.doInBackground());
        assertTrue(success);
        ByteBuffer wav = read("reverseforward.wav");
        // Three samples doubled give six samples, 12 data bytes, and a RIFF size of 36 + 12.
        assertEquals(44 + 12, wav.limit());
        assertEquals(36 + 12, wav.getInt(4));
        assertEquals(12, wav.getInt(40));
        assertArrayEquals(new short[]{0x1234, 2, 1, 1, 2, 0x1234}, samples("reverseforward.wav"));
    }

    @Test
    public void failuresReportTheirMessage() {
        // No forward.wav is written in this test, so the task reports error_recording.
        normalizeReverse(true);
        assertFalse(success);
        assertEquals(R.string.error_recording, errorResId);

        // With storage removed, ReverseAudioTask reports the storage error instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ReverseAudioTask task = new ReverseAudioTask(callback, dir);
        task.onPostExecute(task.doInBackground());
        assertFalse(success);
        assertEquals(R.string.error_no_external_storage_mounted, errorResId);
    }

    private void normalizeReverse(boolean normalize) {
        NormalizeReverseTask task = new NormalizeReverseTask(callback, dir, normalize);
        task.onPostExecute(task.doInBackground());
    }

    /** Writes forward.wav, mono 16-bit at 22050 Hz, and returns its header. */
    private byte[] writeForward(short... samples) throws Exception {
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields in order: RIFF size, fmt chunk size 16, PCM format 1, one channel,
        // 22050 Hz, byte rate 44100, block align 2, 16 bits, data size.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
        // The short view starts at position 44, after the header puts, and takes on the
        // little-endian order.
        wav.asShortBuffer().put(samples);
        Files.write(new File(dir, "forward.wav").toPath(), wav.array());
        return Arrays.copyOf(wav.array(), 44);
    }

    private ByteBuffer read(String name) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(new File(dir, name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    private short[] samples(String name) throws Exception {
        ByteBuffer wav = read(name);
        // Skips the 44-byte header; the files read here all have their data starting at byte 44.
        wav.position(44);
        short[] samples = new short[wav.remaining() / 2];
        wav.asShortBuffer().get(samples);
        return samples;
    }
}
