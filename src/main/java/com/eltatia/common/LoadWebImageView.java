package com.eltatia.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image from a URL and shows it in an ImageView. List rows are recycled, so the view
 * keeps only its latest load: a result that arrives after a newer load was started for the same
 * view is dropped. On a failure the view keeps what it showed.
 */
public class LoadWebImageView extends AsyncTask<String, Void, Bitmap> {

	private final ImageView imageView;

	public LoadWebImageView(ImageView imageView) {
		this.imageView = imageView;
		imageView.setTag(this);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try (InputStream inputStream = new URL(urls[0]).openStream()) {
			return BitmapFactory.decodeStream(inputStream);
		} catch (Exception e) {
			Log.d("LoadWebImageView", urls[0] + ": " + e);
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
