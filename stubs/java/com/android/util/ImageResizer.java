/*
 * Stand-in for the image helper class of Android's bitmap sample code (not served here): only the
 * sample-size calculation the app calls.
 */
package com.android.util;

import android.graphics.BitmapFactory;

public class ImageResizer {

    /**
     * The largest power of two that keeps the decoded image at least as large as the requested
     * height and width.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
        int inSampleSize = 1;
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
