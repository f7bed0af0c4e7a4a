/*
 * Reads forward.wav from the given directory and treats everything after a 44-byte WAV header as
 * 16-bit samples. It writes those samples in reverse order to reverse.wav, optionally normalizing
 * them first. When normalization is enabled and the peak amplitude exceeds 1500, the scaled
 * samples are also written back over forward.wav before the reversal. doInBackground does the file
 * work off the main thread. onPostExecute then hands its result and the error string resource set
 * along the way to a weakly held ReverseCallback.
 */
package de.telvalix.android.reversetalk.audio;

import android.os.AsyncTask;
import android.os.Environment;

import com.dftztz.gj.R;

import app.util.storage.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class NormalizeReverseTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Held weakly so a pending task does not keep the listener reachable; if it has been collected
     * by the time the task finishes, the result is dropped.
     */
    private final WeakReference<ReverseCallback> listenerRef;
    private final File directory;
    /**
     * When false, samples are only reversed and forward.wav is left untouched.
     */
    private final boolean normalize;

    /**
     * String resource id of the failure; only failure paths assign it, so after a successful run
     * it keeps its default 0.
     */
    private int errorResId;

    public NormalizeReverseTask(ReverseCallback listener, File directory, boolean normalize) {
        this.listenerRef = new WeakReference<>(listener);
        this.directory = directory;
        this.normalize = normalize;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {

            // Without mounted external storage nothing is read and the task reports
            // error_no_external_storage_mounted.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                File infile = new File(
                        directory, "forward.wav");
                FileInputStream in = null;
                BufferedInputStream bis = null;
                DataInputStream dis = null;

                try {
                    in = new FileInputStream(infile);
                    bis = new BufferedInputStream(in);
                    dis = new DataInputStream(bis);
                    // available() is taken as the full file length n; both buffers are sized from
                    // it and the whole file is read in one call.
                    int n = dis.available();
                    byte[] data = new byte[n];
                    dis.read(data);
                    in.close();
                    bis.close();
                    dis.close();
                    // Mirrors the input layout: the copied header followed by processed samples. A
                    // file shorter than 44 bytes makes the header copy throw, which the catch
                    // below reports as error_recording.
                    byte[] output = new byte[n];
                    // WAV-Header (44 Bytes) übernehmen
                    for (int i = 0; i < 44; i++) {
                        output[i] = data[i];
                    }

                    // ermittle maximale Amplitude
                    int max = -32768;
                    // Samples are read as shorts from byte pairs after the header; the i < n - 1
                    // bound stops before a trailing odd byte. Math.abs runs on the int value, so
                    // -32768 yields 32768. With no samples max stays -32768 and the plain reverse
                    // branch is taken.
                    for (int i = 44; i < n - 1; i += 2) {
                        max = Math.max(max, Math.abs(ByteUtil.readShort(data, i)));
                    }

                    // Scaling happens only when enabled and the peak exceeds 1500; quieter files
                    // go through the plain reverse branch with their level unchanged.
                    if (max > 1500 && normalize) {
                        // Maximale Lautstärke des WAV-Formats ist 32767
                        for (int i = 44; i < n - 1; i += 2) {
                            short sdata = ByteUtil.readShort(data, i);
                            // Each sample is multiplied by 32767 / max in integer arithmetic, so
                            // the peak lands at 32767. Example: max 16384 and a sample of 8192
                            // give 8192 * 32767 / 16384 = 16383 after truncation.
                            ByteUtil.writeShort(output,
                                    i,
                                    (short) Math.round(sdata * 32767 / max));
                        }

                        // The normalized forward recording replaces the original file, so later
                        // readers of forward.wav get the scaled audio. The old file is deleted
                        // before the new stream opens, so a failure while writing leaves it
                        // missing or partial.
                        File outfile = new File(directory, "forward.wav");
                        if (outfile.exists()) {
                            outfile.delete();
                        }
                        directory.mkdirs();

                        OutputStream outputStream = null;
                        BufferedOutputStream bufferedOutputStream;
                        DataOutputStream dataOutputStream;

                        try {
                            outputStream = new FileOutputStream(outfile);
                            bufferedOutputStream = new BufferedOutputStream(outputStream);
                            dataOutputStream = new DataOutputStream(bufferedOutputStream);

                            dataOutputStream.write(output);

                            dataOutputStream.flush();
                            dataOutputStream.close();
                            bufferedOutputStream.close();
                            outputStream.close();

                        } catch (Exception e) {
                            // Returning here means reverse.wav is not produced on this run.
                            errorResId = R.string.error_recording;
                            if (outputStream != null) {
                                outputStream.close();
                            }

                            return false;
                        }
                        // Reverses the normalized samples from output back into data, reusing
                        // data's untouched original header. The sample at offset i goes to n - i +
                        // 42: with n = 48, the sample at 44 moves to 46 and the one at 46 moves to
                        // 44.
                        for (int i = 44; i < n - 1; i += 2) {
                            ByteUtil.writeShort(data, n - i + 44 - 2, ByteUtil.readShort(output, i));
                        }
                    } else {
                        // Same reversal without scaling, from data into output, which already
                        // holds the copied header.
                        for (int i = 44; i < n - 1; i += 2) {
                            ByteUtil.writeShort(output, n - i + 44 - 2, ByteUtil.readShort(data, i));
                        }
                    }
                    File outfile = new File(directory, "reverse.wav");
                    if (outfile.exists()) {
                        outfile.delete();
                    }
                    directory.mkdirs();

                    OutputStream outputStream = null;
                    BufferedOutputStream bufferedOutputStream;
                    DataOutputStream dataOutputStream;

                    try {
                        outputStream = new FileOutputStream(outfile);
                        bufferedOutputStream = new BufferedOutputStream(outputStream);
                        dataOutputStream = new DataOutputStream(bufferedOutputStream);

                        // Picks whichever buffer received the reversed samples, using the same
                        // condition as the branch above; max and normalize do not change in
                        // between, so both choices agree.
                        if (max > 1500 && normalize) {
                            dataOutputStream.write(data);
                        } else {
                            dataOutputStream.write(output);
                        }

                        dataOutputStream.flush();
                        dataOutputStream.close();
                        bufferedOutputStream.close();
                        outputStream.close();

                    } catch (Exception e) {
                        errorResId = R.string.error_recording;
                        if (outputStream != null) {
                            outputStream.close();
                        }

                        return false;
                    }
                    return true;
                } catch (Exception e) {

                    errorResId = R.string.error_recording;
                    return false;
                } finally {
                    // Closing here can throw; the outer catch then turns that into a false result
                    // with error_recording.
                    if (in != null) {
                        in.close();
                        if (bis != null) {
                            bis.close();
                        }
                        if (dis != null) {
                            dis.close();
                        }
                    }

                }
            } else {
                errorResId = R.string.error_no_external_storage_mounted;
                return false;
            }
        } catch (Exception e) {
            errorResId = R.string.error_recording;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Runs on the main thread after doInBackground; ok is its returned value and errorResId is
        // whatever the background run last set.
        ReverseCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onResult(ok, errorResId);
        }
    }

}
