// Stand-in for Urban Airship's com.urbanairship.Logger (not the real SDK): writes to logcat.
package com.urbanairship;

import android.util.Log;

public class Logger {
    private static final String TAG = "UALib";

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
