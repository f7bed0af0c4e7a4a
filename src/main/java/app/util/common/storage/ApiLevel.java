/*
 * Answers platform version checks from Build.VERSION.SDK_INT at call time, so callers can guard
 * their use of newer view and animation calls.
 */
package app.util.common.storage;

import android.os.Build;

public final class ApiLevel {

    private ApiLevel() {
    }

    /**
     * SDK 11 or newer: views have alpha, rotation and animate().
     */
    public static boolean isModern() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /**
     * SDK 16 or newer: view animations have withLayer() and withEndAction().
     */
    public static boolean supportsHardwareLayers() {
        return Build.VERSION.SDK_INT >= 16;
    }
}
