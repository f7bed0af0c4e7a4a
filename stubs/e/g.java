// Stand-in for the outside recorder library (not served by any registry): a source of PCM
// chunks. c_2 reads an AudioRecord; d_2 and a_2 wrap another source and pass its chunks through.
package e;

import android.media.AudioRecord;

import java.util.Arrays;

public interface g {

    AudioRecord audioRecord();

    /** Returns the next chunk, or null when none was read. */
    b_2 read();

    final class c_2 implements g {

        private final AudioRecord audioRecord;
        private final byte[] buffer;

        public c_2(e.c_2 config) {
            this.audioRecord = config.open();
            this.buffer = new byte[config.chunkSize()];
        }

        @Override
        public AudioRecord audioRecord() {
            return audioRecord;
        }

        @Override
        public b_2 read() {
            int n = audioRecord.read(buffer, 0, buffer.length);
            return n > 0 ? new b_2(Arrays.copyOf(buffer, n)) : null;
        }
    }

    class d_2 implements g {

        private final g source;

        public d_2(g source) {
            this.source = source;
        }

        @Override
        public AudioRecord audioRecord() {
            return source.audioRecord();
        }

        @Override
        public b_2 read() {
            return source.read();
        }
    }

    final class a_2 extends d_2 {

        public a_2(g source) {
            super(source);
        }
    }
}
