/*
 * Callback through which the audio reversing tasks report success, or an error string resource on
 * failure.
 */
package de.telvalix.android.reversetalk.audio;

public interface ReverseCallback {
    void onResult(boolean success, int errorResId);
}
