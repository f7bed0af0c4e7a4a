// Stand-in for the outside recorder library (not served by any registry): a recording
// configuration. Written from the app's calls in RecordFragment.
package e;

import android.media.AudioRecord;

public interface c_2 {

    /** Opens an AudioRecord with this configuration. */
    AudioRecord open();

    /** The size of the chunks read from it, in bytes. */
    int chunkSize();

    final class a_2 implements c_2 {

        private final int audioSource;
        private final int encoding;
        private final int channelMask;
        private final int sampleRate;

        public a_2(int audioSource, int encoding, int channelMask, int sampleRate) {
            this.audioSource = audioSource;
            this.encoding = encoding;
            this.channelMask = channelMask;
            this.sampleRate = sampleRate;
        }

        @Override
        public AudioRecord open() {
            return new AudioRecord(audioSource, sampleRate, channelMask, encoding, chunkSize());
        }

        @Override
        public int chunkSize() {
            return AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding);
        }
    }
}
