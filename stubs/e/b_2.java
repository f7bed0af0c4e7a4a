// Stand-in for the outside recorder library (not served by any registry): one chunk of PCM
// bytes as read from an AudioRecord.
package e;

public final class b_2 {

    final byte[] bytes;

    b_2(byte[] bytes) {
        this.bytes = bytes;
    }
}
