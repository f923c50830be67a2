/*
 * Stand-in for the version helper of Android's bitmap sample code (not served here).
 */
package com.android.util;

import android.os.Build;

public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
