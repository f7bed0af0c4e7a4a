/*
 * Builds a reverse-then-forward clip by reading forward.wav and writing reverseforward.wav. The
 * new file holds the original 44-byte header, then the samples in reverse order, then the original
 * samples again. The header's size fields are patched to the doubled data length, so the result
 * stays a consistent WAV of twice the duration. doInBackground does the reading and writing.
 * onPostExecute then passes the outcome and the error string resource to a weakly held
 * ReverseCallback.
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
import java.nio.ByteBuffer;

public class ReverseAudioTask extends AsyncTask<Void, Void, Boolean> {

    private final WeakReference<ReverseCallback> listenerRef;
    private final File directory;

    private int errorResId;

    public ReverseAudioTask(ReverseCallback listener, File directory) {
        this.listenerRef = new WeakReference<>(listener);
        this.directory = directory;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {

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
                    // available() is used as the full file length n for the single read.
                    int n = dis.available();
                    byte[] data = new byte[n];
                    dis.read(data);
                    in.close();
                    bis.close();
                    dis.close();
                    // Platz für Header, rückwärts gelesene und vorwärts gelesene Samples
                    byte[] output = new byte[n * 2 - 44];
                    // WAV-Header (44 Bytes) übernehmen
                    for (int i = 0; i < 44; i++) {
                        output[i] = data[i];
                    }

                    // Längenangaben im Header (Little Endian) an die doppelte Datenmenge anpassen
                    int dataLen = (2 * (n - 44));
                    // reverseBytes followed by ByteBuffer's big-endian putInt yields the value's
                    // little-endian byte order, which the WAV header uses.
                    byte[] dataLenBytes = ByteBuffer.allocate(4).putInt(
                            Integer.reverseBytes(dataLen)
                    ).array();
                    byte[] riffLenBytes = ByteBuffer.allocate(4).putInt(
                            Integer.reverseBytes(36 + dataLen)
                    ).array();
                    // Offsets 4 and 40 are the RIFF chunk size and the data chunk size in the
                    // canonical 44-byte header layout.
                    output[4] = riffLenBytes[0];
                    output[5] = riffLenBytes[1];
                    output[6] = riffLenBytes[2];
                    output[7] = riffLenBytes[3];
                    output[40] = dataLenBytes[0];
                    output[41] = dataLenBytes[1];
                    output[42] = dataLenBytes[2];
                    output[43] = dataLenBytes[3];

                    // First half: the sample at offset i lands at n - i + 42, so the first sample
                    // after the header ends up at n - 2 and the last one at 44.
                    for (int i = 44; i < n - 1; i += 2) {
                        ByteUtil.writeShort(output, n - i + 44 - 2, ByteUtil.readShort(data, i));
                    }
                    // Second half: a raw copy of the forward samples placed right after the
                    // reversed block; byte 44 of data goes to n, and byte n - 1 goes to 2n - 45,
                    // the last index of output.
                    for (int i = 44; i < n; i++) {
                        output[i - 44 + n] = data[i];
                    }


                    // Any previous output is deleted and the directory is created if needed before
                    // writing.
                    File outfile = new File(directory, "reverseforward.wav");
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
                        // On a write failure only the underlying stream is closed and the task
                        // reports error_recording.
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
        // The listener may already be garbage collected; then the result is dropped without
        // notice.
        ReverseCallback listener = listenerRef.get();
        if (listener != null) {
            listener.onResult(ok, errorResId);
        }
    }

}
