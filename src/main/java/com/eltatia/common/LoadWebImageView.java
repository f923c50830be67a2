package com.eltatia.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the image at a URL into an ImageView (list row thumbnails). A recycled row starts a new
 * load for the same view, so only the latest load started for a view sets its image; a failed
 * load leaves the view as it was.
 */
public class LoadWebImageView extends AsyncTask<String, Void, Bitmap> {
    private final String TAG = this.getClass().getSimpleName();
    private final ImageView imageView;

    public LoadWebImageView(ImageView imageView) {
        this.imageView = imageView;
        imageView.setTag(this);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream inputStream = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Log.d(TAG, "Unable to load image " + urls[0] + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && imageView.getTag() == this) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
