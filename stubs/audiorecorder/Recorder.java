// Stand-in for the outside recorder library (not served by any registry): records PCM from an
// AudioRecord into a WAV file on a background thread.
package audiorecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Recorder {

    private static final int HEADER_SIZE = 44;

    private final Transport transport;
    private final File file;
    private final AudioRecord audioRecord;
    private RandomAccessFile out;
    private Thread thread;
    private volatile boolean running;
    private IOException failure;

    Recorder(Transport transport, File file) {
        this.transport = transport;
        this.file = file;
        this.audioRecord = transport.source().audioRecord();
    }

    /** The AudioRecord's state: STATE_INITIALIZED when it can record. */
    public int getState() {
        return audioRecord.getState();
    }

    /** The AudioRecord's recording state: RECORDSTATE_RECORDING while recording. */
    public int getRecordingState() {
        return audioRecord.getRecordingState();
    }

    /** Starts recording: the PCM goes to the file after room for the header. */
    public void start() {
        try {
            out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(new byte[HEADER_SIZE]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        audioRecord.startRecording();
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        AudioChunk chunk = transport.pull();
                        if (chunk != null) {
                            out.write(chunk.bytes);
                        }
                    }
                } catch (IOException e) {
                    failure = e;
                }
            }
        }, "recorder");
        thread.start();
    }

    /** Stops recording, releases the AudioRecord and completes the WAV file. */
    public void stop() throws IOException, InterruptedException {
        running = false;
        audioRecord.stop();
        thread.join();
        audioRecord.release();
        try {
            if (failure != null) {
                throw failure;
            }
            int dataSize = (int) out.length() - HEADER_SIZE;
            out.seek(0);
            out.write(header(dataSize));
        } finally {
            out.close();
        }
    }

    private byte[] header(int dataSize) {
        int channels = audioRecord.getChannelCount();
        int sampleRate = audioRecord.getSampleRate();
        int bits = audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
        int blockAlign = channels * bits / 8;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign);
        header.putShort((short) bits);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
