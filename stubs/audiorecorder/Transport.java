// Stand-in for the outside recorder library (not served by any registry): pulls chunks from a
// source and hands each to a listener.
package audiorecorder;

public interface Transport {

    PcmSource source();

    /** Pulls one chunk and hands it to the listener; returns it, or null when none came. */
    AudioChunk pull();

    interface ChunkListener {
        void onChunk(AudioChunk chunk);
    }

    final class Default implements Transport {

        private final PcmSource source;
        private final ChunkListener listener;

        public Default(PcmSource source, ChunkListener listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override
        public PcmSource source() {
            return source;
        }

        @Override
        public AudioChunk pull() {
            AudioChunk chunk = source.read();
            if (chunk != null) {
                listener.onChunk(chunk);
            }
            return chunk;
        }
    }
}
