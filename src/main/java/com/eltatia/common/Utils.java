/*
 * Shared helper, created lazily as a singleton, that decodes image files downsampled toward a
 * target size, wraps them as Drawables, rotates bitmaps and sizes dialogs. init must run before
 * GetBitmapWithDefaultSize, GetDrawable or GetDrawableWithDefaultSize, because they read the
 * stored activity or resources. setDialogWidth and rotateBitmap do not depend on init.
 */
package com.eltatia.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.android.util.ImageResizer;
import com.android.util.RecyclingBitmapDrawable;
import com.model.MINAppConfiguration;

import java.io.File;

public class Utils
{
	private Activity mActivity;
	private Resources mResources;

	/**
	 * Measured in dp; setDialogWidth converts it to pixels with the display density.
	 */
	public static final int TARGET_DIALOG_WIDTH=450;
	private static Utils sharedInstance = null;
	
	static public Utils getSharedInstance()
	{
		if (null == sharedInstance)
		{
			sharedInstance = new Utils();		
		}
		
		return sharedInstance;
	}
	
	public void init(Activity activity) 
	{
	    mActivity = activity;
	    mResources = activity.getResources();
	}
	
	    static public Bitmap rotateBitmap(Bitmap source, float angle)
	    {
	          Matrix matrix = new Matrix();
	          matrix.postRotate(angle);
	          // Returns a new bitmap; the filter flag smooths the result, and a 90 degree turn
	          // swaps width and height.
	          return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	    }
	    
	public Bitmap GetBitmapWithSize(File currentFile,int width, int height)
	{
		 // First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills in the image's width and height in options, with no pixel
		// memory allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);

		// Calculate inSampleSize
		options.inSampleSize = ImageResizer.calculateInSampleSize(options, height, width);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and keeps no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;   		
		return BitmapFactory.decodeFile(currentFile.getAbsolutePath(), options);
	}
	
	public Bitmap GetBitmapWithDefaultSize(File currentFile)
	{
		// The target size is the whole default display, in pixels.
		int width=mActivity.getWindowManager().getDefaultDisplay().getWidth();
		int height=mActivity.getWindowManager().getDefaultDisplay().getHeight();		
		return GetBitmapWithSize(currentFile,width,height);
	}
	
	public Drawable GetDrawable(File currentFile,int width, int height)
	{
		Bitmap bitmap=GetBitmapWithSize(currentFile, width,height);
		Drawable drawable;
		// A plain BitmapDrawable is used when hasHoneycomb() is true, otherwise a
		// RecyclingBitmapDrawable wraps the same bitmap.
		if (com.android.util.Utils.hasHoneycomb()) {
			drawable = new BitmapDrawable(mResources, bitmap);

		} else {
			drawable = new RecyclingBitmapDrawable(mResources, bitmap);
		}	
		return drawable;
	}

	public Drawable GetDrawableWithDefaultSize(File currentFile)
	{
		// The target size is the cell width and height of the current style template.
		return GetDrawable(currentFile,MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().cellWidth,MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().cellHeight);
	}
	
	/**
	 * Sets the dialog width to at most TARGET_DIALOG_WIDTH dp, limited by the shorter side of the screen.
	 */
	public void setDialogWidth(Dialog dialog)
	{
		// Metrics come from MINMainActivity rather than the activity given to init.
		DisplayMetrics metrics = MINMainActivity.getSharedInstance().getResources().getDisplayMetrics(); 
		
		int currentHeightInPixels=metrics.heightPixels;	
		int currentWidthInPixels=metrics.widthPixels;	
		
		// The shorter side is used so the width is the same in either orientation; e.g. 1080x1920
		// px at density 3 gives 360 dp, under 450, so 1080 px; 1600 px at density 2 gives 800 dp,
		// capped to 450, so 900 px.
		int phoneWidthInPixels=Math.min(currentHeightInPixels, currentWidthInPixels);	
		
		float dpWidth = phoneWidthInPixels / metrics.density; 
		
		float newWidthInDP=Math.min(TARGET_DIALOG_WIDTH, dpWidth);

		int newWidthInPixels=(int) (newWidthInDP * metrics.density);
		
		// Only the width is limited; the height is set to fill the parent.
		dialog.getWindow().setLayout(newWidthInPixels, ViewGroup.LayoutParams.FILL_PARENT);
	}
}
