// Stand-in for the outside recorder library (not served by any registry): a recording
// configuration. Written from the app's calls in RecordFragment.
package audiorecorder;

import android.media.AudioRecord;

public interface AudioRecordConfig {

    /** Opens an AudioRecord with this configuration. */
    AudioRecord open();

    /** The size of the chunks read from it, in bytes. */
    int chunkSize();

    final class Default implements AudioRecordConfig {

        private final int audioSource;
        private final int encoding;
        private final int channelMask;
        private final int sampleRate;

        public Default(int audioSource, int encoding, int channelMask, int sampleRate) {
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
