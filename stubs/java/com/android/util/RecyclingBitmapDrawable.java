/*
 * Stand-in for the bitmap drawable of Android's bitmap sample code (not served here): a plain
 * BitmapDrawable.
 */
package com.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {

    public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }
}
