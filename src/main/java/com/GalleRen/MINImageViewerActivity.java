/*
 * Shows the photos of one album, or a single item, in a full-screen swipeable gallery whose
 * toolbar hides itself. onCreate reads the page config file name, album GUID and item GUID from
 * the launching intent, loads the album from the page's config file, and fills ScrollGalleryView
 * and a position-to-item map before jumping to the requested item. Gallery callbacks update the
 * current item, the title and the share intent, and the edit action opens a dialog fragment that
 * is given this activity as its delegate. A Handler timer hides the toolbars after a delay, and
 * finish() returns RESULT_OK with a flag telling whether an item was edited.
 */
package com.GalleRen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ZalviLio.MINAlbum;
import com.ZalviLio.MINAlbumItem;
import com.ZalviLio.MINAlbumItemDialogFragment;
import com.ZalviLio.MINVolume;
import com.eltatia.common.IUpdateItem;
import com.eltatia.common.StringUtils;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MINImageViewerActivity extends AppCompatActivity implements
		ScrollGalleryView.OnGalleryChangeListener, IUpdateItem {

	/**
	 * Intent extra keys read in onCreate; IMAGE_ITEM_CHANGE is the result extra set in finish.
	 */
	public static final String PAGE_CONFIG_FILE_NAME_EXTRA = "PageConfigFileNameExtra";
	public static final String CURRENT_ALBUM_GUID_EXTRA = "CurrentAlbumGUIDExtra";
	public static final String CURRENT_ITEM_GUID_EXTRA = "CurrentItemGUIDExtra";
	public static final String IMAGE_ITEM_CHANGE = "ImageItemChange";

	    private final String TAG = this.getClass().getSimpleName();
	    private ScrollGalleryView scrollGalleryView;

	    private Toolbar toolbar;
	private ActionBar mActionBar;
	private Menu mMenu;
	private MINAlbumItem currentAlbumItem;
	private String pageConfigFileName;
	/**
	 * Maps each gallery position to the album item shown there. onImageChange looks items up by
	 * position, so the keys must follow the order of the addImage calls.
	 */
	private Map<Integer, MINAlbumItem> albumItemDictionary = new HashMap<Integer, MINAlbumItem>();

	/**
	 * Set by refreshItem and reported to the caller as the string true or false in finish.
	 */
	public boolean bItemChange = false;
	
	/**
	 * Delay in milliseconds before mHideToolbarsRunnable fires.
	 */
	private static final int HIDE_TOOLBARS_TIMER = 5000; // 5 seconds
	private Handler mHideToolbarsHandler = new Handler();
	/**
	 * Hides the toolbars only if they are still showing, so a late run after a manual hide does
	 * nothing.
	 */
	private Runnable mHideToolbarsRunnable = new Runnable() {
		@Override
		public void run() {
			if (isToolbarsVisible()) {
				setToolbarsVisible(false);
			}
		}
	};


	/**
	 * Called by ScrollGalleryView when the visible image changes. pos is expected to be a key in
	 * albumItemDictionary, since the title is read from the item found there.
	 */
	@Override
	public void onImageChange(int pos) {
		Log.d(TAG, "Current Gallery Image: " + pos);
		currentAlbumItem = albumItemDictionary.get(pos);
		setShareIntent();

		mActionBar.setTitle(currentAlbumItem.getItemName());
	}
	/**
	 * Each tap on the gallery toggles the action bar and the thumbnail strip together.
	 */
	@Override
	public void onTouch() {
		if (isToolbarsVisible()) {
			setToolbarsVisible(false);
		} else {
			setToolbarsVisible(true);
		}
	}

	/**
	 * Copies only the name and description from the edited item into the item shown, then rebuilds
	 * the share text and the title and marks the change for finish.
	 */
	@Override
	public void refreshItem(MINAlbumItem item) {
		currentAlbumItem.setItemName(item.getItemName());
		currentAlbumItem.setItemDescription(item.getItemDescription());
		
		setShareIntent();
		mActionBar.setTitle(currentAlbumItem.getItemName());
		bItemChange = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Overlay mode lets the gallery draw under the action bar; the feature must be requested
		// before setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setTheme(R.style.CustomActionBarTheme);
		setContentView(R.layout.image_viewer_activity);

		setupToolbar();

		setCustomAttributes();
 
	        // getExtras() is assumed non-null. The item GUID is needed in both branches below,
	        // while the album GUID and file name matter only in album mode.
	        String currentItemGUID =  getIntent().getExtras().getString(CURRENT_ITEM_GUID_EXTRA);
	        String currentAlbumGUID =  getIntent().getExtras().getString(CURRENT_ALBUM_GUID_EXTRA);
	        pageConfigFileName =  getIntent().getExtras().getString(PAGE_CONFIG_FILE_NAME_EXTRA);
	        
	        scrollGalleryView = (ScrollGalleryView) findViewById(R.id.scroll_gallery_view);
	        // Registers this activity for the onImageChange and onTouch callbacks.
	        scrollGalleryView.mCallback=this;
	        scrollGalleryView.setThumbnailSize(100);
	        scrollGalleryView.setZoom(true);
	        scrollGalleryView.setFragmentManager(this.getSupportFragmentManager());
		// Found up front for the single-item branch; album mode matches the item by GUID inside
		// the loop instead.
		MINAlbumItem requestedItem = MINAppConfiguration.getSharedInstance().findAlbumItemByGUID(currentItemGUID);

		int startingPosition = 0;
	        // Album mode needs both the album GUID and the page config file name; otherwise only
	        // the requested item is shown.
	        if (!StringUtils.isNullOrBlank(currentAlbumGUID)&&!StringUtils.isNullOrBlank(pageConfigFileName)) {
	            for (MINPageDefinition pageDef : MINAppConfiguration.getSharedInstance().currentPageArray) {
	                if (pageDef.pageConfigFileName.equals(pageConfigFileName)) {

	                    try {
	                        // The page's config file sits in the current market directory and is
	                        // parsed into a MINVolume. On JSONException the gallery keeps whatever
	                        // was added before it.
	                        File pageConfigFile = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, pageDef.pageConfigFileName);
	                        MINVolume pageVolume = new MINVolume(pageConfigFile);
	                        // counter advances only for added photos, so it always equals the
	                        // gallery position. Example: items photo A, video B and photo C, with
	                        // C requested, give A at 0, C at 1 and startingPosition 1.
	                        int counter = 0;
	                        for (MINAlbum album : pageVolume.albumsArray) {
	                            if (album.albumGUID.equals(currentAlbumGUID)) {
	                                for (MINAlbumItem albumItem : album.albumItemsArray) {
	                                    // Only photos whose file downloaded successfully are
	                                    // shown.
	                                    if (albumItem.itemType.equals("TYPE_PHOTO") && albumItem.itemDownloadedFileSuccessfully) {
	                                        scrollGalleryView.addImage(albumItem.getFile());
	                                        albumItemDictionary.put(counter, albumItem);
											if (albumItem.itemGUID.equals(currentItemGUID)){
												startingPosition = counter;
											}

	                                        counter++;
	                                    }
	                                }

	                                // Stops after the first album with a matching GUID; the outer
	                                // break does the same for pages.
	                                break;
	                            }
	                        }
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                    }

	                    break;
	                }
	            }
	        } else {
				// Single-item mode: the requested item becomes position 0.
				scrollGalleryView.addImage(requestedItem.getFile());
				albumItemDictionary.put(0, requestedItem);
			}

		// startingPosition stays 0 when the requested item was not among the added photos.
		scrollGalleryView.goToPosition(startingPosition);

	}

	/**
	 * Turns the toolbar into the support action bar with an Up arrow and no logo, tinted from the
	 * current style template.
	 */
	private void setupToolbar() {

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayUseLogoEnabled(false);
			mActionBar.setIcon(null);
			mActionBar.setBackgroundDrawable(new ColorDrawable(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor));

		}

	}


	private void setCustomAttributes() {

		// All styling is skipped when no style template is loaded.
		if (MINAppConfiguration.getSharedInstance()
				.getCurrentStyleTemplate() != null) {
			if (toolbar != null) {
				toolbar.setBackgroundColor(MINAppConfiguration
						.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor);
				toolbar.setTitleTextColor(MINAppConfiguration
						.getSharedInstance().getCurrentStyleTemplate().pageTitleTextColor);
			}
			// setStatusBarColor exists from API 21, and it takes effect only with the
			// system-bar-background flag set and translucent status cleared.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.setStatusBarColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbStatusBarBackgroundColor);
			}
		}
	}

	/**
	 * The hide timer runs only while the activity is in the foreground: onResume starts it, and
	 * onPause and onDestroy cancel it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopHideToolbarsTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		resetHideToolbarsTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopHideToolbarsTimer();
	}

	// ///////////////////////////////
	// Auxiliary Methods
	// ///////////////////////////////

	ShareActionProvider mShareActionProvider;

	/**
	 * Stores the menu for onPrepareOptionsMenu and fetches the share provider. setShareIntent is
	 * called again here because calls made before the provider existed did nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		   MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.image_viewer_menu, menu);
	        // Locate MenuItem with ShareActionProvider

	        MenuItem shareMenuItem = menu.findItem(R.id.imageViewer_share);
		mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);

		setShareIntent();

		return true;
	}

	/**
	 * Reads mMenu, so onCreateOptionsMenu must have run first; the edit icon comes from the style
	 * template.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		MenuItem editMenuItem = mMenu.findItem(R.id.imageViewer_edit);
		editMenuItem.setIcon(appConfig.getCurrentStyleTemplate().buttonEditImage);

		return super.onPrepareOptionsMenu(menu);
	}

	// Call to update the share intent
	private void setShareIntent() {
		// Does nothing until both the provider and a current item exist.
		if (mShareActionProvider != null && currentAlbumItem != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The text starts with a newline and the name, then adds the description if it is
			// non-empty. Example: name Beach, description Sunset and a server URL give three lines
			// after the leading newline.
			String linkString = "\n" + currentAlbumItem.getItemName();
			if (currentAlbumItem.getItemDescription() != null && currentAlbumItem.getItemDescription().length() > 0) {
				linkString += "\n" + currentAlbumItem.getItemDescription();
			}
			// With a server URL, the text including the URL is shared as EXTRA_TEXT.
			if(!StringUtils.isNullOrBlank(currentAlbumItem.getItemFileURLOnServer())) {
				linkString += "\n" + currentAlbumItem.getItemFileURLOnServer();
				shareIntent.putExtra(Intent.EXTRA_TEXT,linkString);
			}
			else {
				try {

					// Without a server URL, the local file is copied to the external storage root
					// under its simple name, overwriting any file of that name, and the copy is
					// attached as EXTRA_STREAM. The type switches to message/rfc822 only then, and
					// if the copy throws, the intent goes out without a stream.
					File sd = Environment.getExternalStorageDirectory();
					if (sd.canWrite()&&currentAlbumItem.getItemFileURLOnDevice() != null&&currentAlbumItem.getItemFileSimpleName() != null) {
						File currentFile = new File(currentAlbumItem.getItemFileURLOnDevice());
						File backupFile = new File(sd, currentAlbumItem.getItemFileSimpleName());
						if(currentFile.exists()) {
							FileChannel src = new FileInputStream(currentFile).getChannel();
							FileChannel dst = new FileOutputStream(backupFile).getChannel();
							dst.transferFrom(src, 0, src.size());
							src.close();
							dst.close();

							Uri uri = Uri.fromFile(backupFile);
							shareIntent.setType("message/rfc822");
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						}
					}
				} catch (Exception e) {

				}
			}



			// Set the share intent
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle Edit button
		switch (item.getItemId()) {
			// Edit is allowed only in album mode, where a page config file name exists to hand to
			// the dialog fragment; otherwise an info dialog with a button that does nothing is
			// shown.
			case R.id.imageViewer_edit:

				if (StringUtils.isNullOrBlank(pageConfigFileName)) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							MINImageViewerActivity.this)
							.setTitle(R.string.info)
							.setMessage(R.string.cannot_edit_here)
							.setPositiveButton(R.string.continue_button,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
					builder.show();

				} else {
					FragmentManager fm = getSupportFragmentManager();
					// Create an instance of the dialog fragment and show it
					MINAlbumItemDialogFragment albumItemFragment = new MINAlbumItemDialogFragment();
					// The fragment gets this activity as its IUpdateItem delegate, along with the
					// item currently shown.
					albumItemFragment.delegate = this;
					albumItemFragment.mItem = currentAlbumItem;
					albumItemFragment.pageConfigFileName = pageConfigFileName;
					// Prevent the DialogFragment from being recreated when
					// configuration changes
					albumItemFragment.setRetainInstance(true);
					// Not cancelable, so Back and outside taps do not dismiss it.
					albumItemFragment.setCancelable(false);
					albumItemFragment.show(fm, "AlbumItemDetailsFragment");


				}

				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

    
    @Override
    public Intent getSupportParentActivityIntent() {
        // Up navigation calls finish first, so the change flag is returned to the caller just as
        // it is with Back.
        finish(); 
        return super.getSupportParentActivityIntent();
    }

	@Override
	public void finish() {
		// The flag is sent as a string, not a boolean, and the result code is RESULT_OK in both
		// cases.
		Intent returnIntent = new Intent();
		if (bItemChange) {
			returnIntent.putExtra(IMAGE_ITEM_CHANGE, "true");
		}
		else {
			returnIntent.putExtra(IMAGE_ITEM_CHANGE, "false");
		}

		setResult(Activity.RESULT_OK, returnIntent);
		super.finish();
	}

	/**
	 * Shows or hides the action bar, the thumbnail strip and, on API 16 and up, the status bar
	 * together. Showing restarts the hide timer and hiding cancels it; nothing happens when there
	 * is no action bar.
	 */
	private void setToolbarsVisible(boolean visible) {

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (visible) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					View decorView = getWindow().getDecorView();
					int uiOptions =  View.SYSTEM_UI_FLAG_VISIBLE;
					decorView.setSystemUiVisibility(uiOptions);
				}
				actionBar.show();
				scrollGalleryView.hideThumbnailBar(false);
				resetHideToolbarsTimer();
			} else {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					View decorView = getWindow().getDecorView();
					int uiOptions =  View.SYSTEM_UI_FLAG_FULLSCREEN;
					decorView.setSystemUiVisibility(uiOptions);
				}
				actionBar.hide();
				scrollGalleryView.hideThumbnailBar(true);
				stopHideToolbarsTimer();
			}
		}

	}

	/**
	 * Cancels any pending hide first, so only one delayed hide is ever queued, then schedules a
	 * new one.
	 */
	private void resetHideToolbarsTimer() {
		stopHideToolbarsTimer();
		if (mHideToolbarsHandler != null) {
			mHideToolbarsHandler.postDelayed(mHideToolbarsRunnable,
					HIDE_TOOLBARS_TIMER);
		}

	}

	private void stopHideToolbarsTimer() {
		if (mHideToolbarsHandler != null) {
			// A null token removes every callback and message on this handler, which in this class
			// posts only the hide runnable.
			mHideToolbarsHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Returns false when there is no action bar or when the check throws.
	 */
	private boolean isToolbarsVisible() {
		boolean result = false;
		try {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				result = actionBar.isShowing();
			}

		} catch (Exception ex) {
		}
		return result;
	}



}
