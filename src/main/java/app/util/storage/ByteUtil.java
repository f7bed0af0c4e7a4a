/*
 * Little-endian 16-bit helpers; callers must keep index i + 1 inside the array.
 */
package app.util.storage;

/**
 * Reads and writes 16-bit little-endian values, the byte order of WAV samples.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    public static short readShort(byte[] b, int i) {
        // Masking the low byte stops its sign extension. For example, bytes 0xFF, 0x7F give 0x7FFF
        // = 32767.
        return (short) ((b[i] & 0xff) | (b[i + 1] << 8));
    }

    public static void writeShort(byte[] b, int i, short v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }
}
