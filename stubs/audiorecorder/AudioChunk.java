// Stand-in for the outside recorder library (not served by any registry): one chunk of PCM
// bytes as read from an AudioRecord.
package audiorecorder;

public final class AudioChunk {

    final byte[] bytes;

    AudioChunk(byte[] bytes) {
        this.bytes = bytes;
    }
}
