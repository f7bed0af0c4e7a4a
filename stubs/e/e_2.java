// Stand-in for the outside recorder library (not served by any registry): makes recorders.
package e;

import java.io.File;

public final class e_2 {

    private e_2() {
    }

    /** A recorder that writes what the transport pulls to a WAV file. */
    public static h a(f transport, File file) {
        return new h(transport, file);
    }
}
