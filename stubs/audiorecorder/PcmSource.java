// Stand-in for the outside recorder library (not served by any registry): a source of PCM
// chunks. Default reads an AudioRecord; Wrapper and OuterWrapper wrap another source and pass
// its chunks through.
package audiorecorder;

import android.media.AudioRecord;

import java.util.Arrays;

public interface PcmSource {

    AudioRecord audioRecord();

    /** Returns the next chunk, or null when none was read. */
    AudioChunk read();

    final class Default implements PcmSource {

        private final AudioRecord audioRecord;
        private final byte[] buffer;

        public Default(AudioRecordConfig config) {
            this.audioRecord = config.open();
            this.buffer = new byte[config.chunkSize()];
        }

        @Override
        public AudioRecord audioRecord() {
            return audioRecord;
        }

        @Override
        public AudioChunk read() {
            int n = audioRecord.read(buffer, 0, buffer.length);
            return n > 0 ? new AudioChunk(Arrays.copyOf(buffer, n)) : null;
        }
    }

    class Wrapper implements PcmSource {

        private final PcmSource source;

        public Wrapper(PcmSource source) {
            this.source = source;
        }

        @Override
        public AudioRecord audioRecord() {
            return source.audioRecord();
        }

        @Override
        public AudioChunk read() {
            return source.read();
        }
    }

    final class OuterWrapper extends Wrapper {

        public OuterWrapper(PcmSource source) {
            super(source);
        }
    }
}
