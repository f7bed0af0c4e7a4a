// Stand-in for the outside recorder library (not served by any registry): makes recorders.
package audiorecorder;

import java.io.File;

public final class Recorders {

    private Recorders() {
    }

    /** A recorder that writes what the transport pulls to a WAV file. */
    public static Recorder wav(Transport transport, File file) {
        return new Recorder(transport, file);
    }
}
