/*
 * Wraps another click listener and forwards a click only when no click was forwarded in the last
 * 500 ms. Timing uses the elapsed-realtime clock, so changing the wall clock has no effect.
 */
package app.util;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on unless it comes within 500 ms of the last click passed on.
 */
public class DebouncedClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 500;

    private final View.OnClickListener listener;
    /**
     * Stays false until the first forwarded click, so that first click passes whatever lastClickMs
     * holds.
     */
    private boolean clicked = false;
    private long lastClickMs;

    public DebouncedClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // A dropped click leaves lastClickMs alone, so the window counts from the last forwarded
        // click: with clicks at 0, 400 and 600 ms, the one at 400 is dropped and the one at 600
        // passes.
        if (clicked && now - lastClickMs < MIN_INTERVAL_MS) {
            return;
        }
        clicked = true;
        lastClickMs = now;
        listener.onClick(v);
    }
}
