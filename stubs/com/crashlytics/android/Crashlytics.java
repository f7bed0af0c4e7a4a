// Stand-in for the Crashlytics crash reporting service, which is not reached here: exceptions go
// to the log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        // Only writes to the log here, unlike Crashlytics, which records the exception as a
        // non-fatal report and sends it to its service.
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
