// Stand-in for Urban Airship's com.urbanairship.util.UAStringUtil (not the real SDK).
package com.urbanairship.util;

public class UAStringUtil {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
