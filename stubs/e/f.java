// Stand-in for the outside recorder library (not served by any registry): pulls chunks from a
// source and hands each to a listener.
package e;

public interface f {

    g source();

    /** Pulls one chunk and hands it to the listener; returns it, or null when none came. */
    e.b_2 pull();

    interface c_2 {
        void a(e.b_2 chunk);
    }

    final class b_2 implements f {

        private final g source;
        private final c_2 listener;

        public b_2(g source, c_2 listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override
        public g source() {
            return source;
        }

        @Override
        public e.b_2 pull() {
            e.b_2 chunk = source.read();
            if (chunk != null) {
                listener.a(chunk);
            }
            return chunk;
        }
    }
}
