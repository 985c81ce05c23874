// Stand-in for the Crashlytics crash reporter, which is not served: it writes reported exceptions to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Reported exception", throwable);
    }
}
