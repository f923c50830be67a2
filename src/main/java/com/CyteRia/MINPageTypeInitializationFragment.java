/*
 * Shows a full-screen background image picked by screen class and orientation. The constructor
 * registers each new instance in the shared MINAppConfiguration as currentInitializationFragment.
 * loadImage chooses the image. It uses a JPEG from the current region's on-device directory when
 * the region has backgroundImagesOnServer set. Otherwise it uses a bundled drawable. It runs once
 * the view exists and again on each configuration change. onDetach clears the view, then recycles
 * the bitmap.
 */
package com.CyteRia;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.eltatia.common.MINApplication;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.StringUtils;
import com.model.MINAppConfiguration;
import com.modere.shifting_retail_usa.R;

import org.apache.commons.io.FilenameUtils;

public class MINPageTypeInitializationFragment extends Fragment {
	/**
	 * Decoded image owned by this fragment; onDetach recycles it, so it must not be handed to
	 * other views.
	 */
	private Bitmap backgroundBitmap;
	private ImageView imageView;
	/**
	 * File names joined onto the region directory; the four names cover phone or tablet in
	 * portrait or landscape.
	 */
	public static final String kPhone_Portrait = "phone_portrait.jpg";
	public static final String kPhone_Landscape = "phone_landscape.jpg";
	public static final String kTablet_Portrait = "tablet_portrait.jpg";
	public static final String kTablet_Landscape = "tablet_landscape.jpg";

	public MINPageTypeInitializationFragment() {
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		// A later instance, including one the system recreates, overwrites this shared reference.
		appConfig.currentInitializationFragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.initialization_fragment,
				container, false);

		// imageView must be assigned before loadImage, which writes the bitmap into it.
		imageView = (ImageView) rootView
				.findViewById(R.id.initialization_imageView);
		loadImage();

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Detaching the bitmap from the view before recycle keeps the view from drawing a recycled
		// bitmap, which throws.
		imageView.setImageBitmap(null);
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		super.onDetach();
	}

	public void loadImage() {
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		// large_format is a resource boolean, so its value follows the resource qualifiers of the
		// current configuration.
		boolean largeFormat = MINApplication.getAppContext().getResources()
				.getBoolean(R.bool.large_format);

		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// On-device images are used only when a region exists, is flagged, and has a non-blank
		// directory; any other case falls back to bundled drawables.
		if (appConfig.getCurrentRegion() != null
				&& appConfig.getCurrentRegion().backgroundImagesOnServer
				&& !StringUtils.isNullOrBlank(appConfig.currentRegionDirectoryOnDevice)) {
			String imageURL;
			imageURL = appConfig.currentRegionDirectoryOnDevice;
			if (imageURL != null) {
				// Example: a tablet held sideways with directory "regionDir" yields
				// "regionDir/tablet_landscape.jpg".
				if (largeFormat) {
					if (portrait) {
						imageURL = FilenameUtils.concat(imageURL,
								kTablet_Portrait);
					} else {
						imageURL = FilenameUtils.concat(imageURL,
								kTablet_Landscape);
					}
				} else {
					if (portrait) {
						imageURL = FilenameUtils.concat(imageURL,
								kPhone_Portrait);
					} else {
						imageURL = FilenameUtils.concat(imageURL,
								kPhone_Landscape);
					}
				}
				// decodeFile returns null for a missing or unreadable file; the view then keeps
				// whatever image it already had.
				backgroundBitmap = BitmapFactory.decodeFile(imageURL);
				if (backgroundBitmap != null)
					imageView.setImageBitmap(backgroundBitmap);
			}
		} else {
			if (largeFormat) {
				if (portrait) {
					backgroundBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.tablet_portrait);
				} else {
					backgroundBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.tablet_landscape);
				}
			} else {
				if (portrait) {
					backgroundBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.phone_portrait);
				} else {
					backgroundBitmap = BitmapFactory.decodeResource(
							getResources(), R.drawable.phone_landscape);
				}
			}
			imageView.setImageBitmap(backgroundBitmap);
		}

	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation nextAnimation = null;
		// A zero resource id means no transition animation was requested, and returning null
		// leaves the default.
		if (nextAnim == 0) {
			return null;
		} else {
			nextAnimation = AnimationUtils.loadAnimation(getActivity(),
					nextAnim);
			nextAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (MINMainActivity.getSharedInstance().drawerLayout
							.isDrawerOpen(Gravity.START)) {
						MINMainActivity
								.getSharedInstance()
								.drawerLayout
								.closeDrawer(
										MINMainActivity.getSharedInstance().recyclerView);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		}

		return nextAnimation;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reached when the hosting activity handles the change itself instead of being recreated;
		// reloading swaps in the image for the new orientation.
		loadImage();
	}

}
