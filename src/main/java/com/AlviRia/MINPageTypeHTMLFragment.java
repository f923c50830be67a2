/*
 * Shows an HTML page in a WebView, loaded either from a remote shortcut URL or from a zip of HTML
 * content that is downloaded and expanded on the device before its home file is loaded.
 * onCreateView resolves the page definition and calls initializePage. initializePage works out the
 * server, device and home-file paths from the album item or from a JSON config file. It then
 * either loads at once or starts a background thread that downloads and/or unzips, and unzipFile
 * ends by calling loadURL on the UI thread. The options menu offers back, forward, refresh, a
 * share intent refreshed whenever a page finishes, and a desktop/mobile site toggle that is saved
 * and then reloads the page. progressBar and progressBarMenuItem are set only once
 * onPrepareOptionsMenu has run, which is why their uses first check progressBar for null.
 */
package com.AlviRia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.AdMob.MINAdMobManager;
import com.ZalviLio.MINAlbumItem;
import com.ZalviLio.MINVolume;
import com.eltatia.common.AsyncFileDownloadResponse;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINDownloadFileAsyncTask;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINNetworkingUtils;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class MINPageTypeHTMLFragment extends Fragment
{

	/**
	 * Keys of the page configuration JSON, read by initializePage and written back by
	 * changeSiteType.
	 */
	public static final String kHomeFileName = "HomeFileName";
	public static final String kZipFileName = "ZipFileName";
	public static final String kDefaultToDesktopSite = "DefaultToDesktopSite";
	public static final String kHTMLView = "HTMLView";
	/**
	 * Static, so config file writes from every instance of this fragment are serialized on one
	 * lock.
	 */
	private static final Object syncObject = new Object();
	private final String TAG = getClass().getSimpleName();
	/**
	 * Public and never assigned here, so it must be set before onCreateView; when non-null, the
	 * page comes from this item instead of the config file, and the item's volume is what
	 * changeSiteType saves to.
	 */
	public MINAlbumItem albumItem;
	public MINVolume volume;
	/**
	 * Inflated in onCreateView; initializePage finds the WebView inside it.
	 */
	private View pageView;
	/**
	 * Kept across rotations by setRetainInstance, so the null check in onCreateView skips
	 * resolving it again.
	 */
	private MINPageDefinition pageDefinition;
	private WebView webView;
	private String homeFileName;
	/**
	 * Directory the zip is extracted into: the zip name without its extension, appended to the
	 * market content directory.
	 */
	private String homeFileDirectory;
	private String zipFileName;
	private boolean defaultToDesktopSite;
	private String zipFileURLOnServer;
	private String zipFileURLOnDevice;
	/**
	 * For shortcuts this is a remote URL loaded as is; otherwise it is the device path of the home
	 * HTML file inside homeFileDirectory.
	 */
	private String homeFileURL;
	private ProgressDialog progressDialog;
	private boolean bPageLoaded;
	private Menu mMenu;
	private MenuItem progressBarMenuItem;
	private ProgressBar progressBar;
	/**
	 * True from initializePage or loadURL until onPageFinished or onDetach; setOptionMenuItems
	 * reads it to show the spinner again when the menu is rebuilt.
	 */
	private boolean mWebViewDownloadInProgress;
	/**
	 * Captured in onCreateOptionsMenu; setWebViewShareIntent does nothing while it is null.
	 */
	private ShareActionProvider mWebViewActionProvider;
	private String viewerURL;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//prevent fragment from reinitializing on screen rotations
		setRetainInstance(true);

		//allow this fragment to embed it's menu within the activity
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		//setup the layout for the page
		pageView = inflater.inflate(R.layout.page_htmlview_fragment, container, false);

		if (pageDefinition == null)
		{
			if (albumItem == null)
			{
				// The page is looked up in the current market's page array by the integer parsed
				// from the item_id argument string.
				if (getArguments().containsKey("item_id"))
					pageDefinition = MINAppConfiguration.getSharedInstance().getCurrentMarketDefinition().pageArray
							.get(Integer.valueOf(getArguments().getString("item_id")));
				// A weak reference lets the page definition reach this fragment without keeping it
				// alive.
				pageDefinition.weakFragment = new WeakReference<Fragment>(this);
			} else
			{
				// Album item pages get a fresh definition carrying only the item name, which is
				// used for the title, analytics and ads.
				pageDefinition = new MINPageDefinition();
				pageDefinition.pageName = albumItem.getItemName();
			}
		}
		// One dialog owned by the fragment and shared by the show, update and dismiss helpers.
		progressDialog = new ProgressDialog(MINMainActivity.getSharedInstance());

		initializePage();

		Map<String, String> articleParams = new WeakHashMap<String, String>();
		// The event name built here must match the one in onDetach exactly, or the timed event is
		// never closed.
		articleParams.put("Page Name", pageDefinition.pageName);

		// Log event and timed event will end in onDetach()
		MINFlurryAgent.logEvent("Page View" + " - " + pageDefinition.pageName, articleParams, true);

		//AdMob - configure the ad view to be used
		MINAdMobManager.getSharedInstance().loadBannerAd(pageDefinition);

		return pageView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		// progressBarMenuItem is assigned together with progressBar in onPrepareOptionsMenu, so
		// checking progressBar covers both.
		if (progressBar != null)
		{
			progressBarMenuItem.setVisible(false);
			progressBar.setVisibility(View.INVISIBLE);
		}

		// Cleared so a later menu rebuild does not show the spinner for a page that is no longer
		// loading.
		mWebViewDownloadInProgress = false;

		super.onDetach();

		// Restores the drawer indicator on the main activity, as onBackPressed does.
		MINMainActivity.getSharedInstance().drawerToggle.setDrawerIndicatorEnabled(true);

		Map<String, String> articleParams = new WeakHashMap<String, String>();
		articleParams.put("Page Name", pageDefinition.pageName);

		// End the timed event started in onCreateView()
		MINFlurryAgent.endTimedEvent("Page View" + " - " + pageDefinition.pageName, articleParams);

	}

	@Override
	public void onResume()
	{
		android.support.v7.app.ActionBar actionBar = MINMainActivity.getSharedInstance()
				.getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.show();
			// The action bar shows the up arrow, home, title and logo, with the page name as the
			// title.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME |
					ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
			actionBar.setTitle(pageDefinition.pageName);
		}

		super.onResume();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		Animation anim = null;
		// A zero nextAnim means no transition resource, and returning null leaves the transition
		// to the framework.
		if (nextAnim == 0)
		{
			anim = null;

		} else
		{
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			anim.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					//close the drawer if it is open
					if (MINMainActivity.getSharedInstance().drawerLayout.isDrawerOpen(Gravity.START))
						MINMainActivity.getSharedInstance().drawerLayout
								.closeDrawer(MINMainActivity.getSharedInstance().recyclerView);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}
			});
		}
		return anim;
	}

	/**
	 * Each dialog helper posts its work to the UI thread because it is called from worker threads;
	 * posted runnables run in order, so a show always precedes later updates and dismisses.
	 */
	private void showProgressDialog(final String message, final boolean cancelable, final boolean indeterminate,
	                                final int style)
	{
		MINMainActivity.getSharedInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.setMessage(message);
				progressDialog.setCancelable(cancelable);
				progressDialog.setIndeterminate(indeterminate);
				progressDialog.setProgressStyle(style);
				progressDialog.show();
			}
		});
	}

	private void dismissProgressDialog()
	{
		MINMainActivity.getSharedInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The isShowing checks make dismiss and update no-ops once the dialog is gone.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
	}

	private void updateProgressDialog(final int progress)
	{
		MINMainActivity.getSharedInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (progressDialog.isShowing())
					progressDialog.setProgress(progress);
			}
		});
	}

	private void setProgressDialogTypeToIndeterminate(final boolean indeterminate)
	{
		MINMainActivity.getSharedInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				progressDialog.setIndeterminate(indeterminate);
			}
		});
	}

	/**
	 * Picks one of three sources: a shortcut album item, an HTML zip album item, or the page's
	 * JSON config file. Every branch fills homeFileURL, and the zip branches also fill
	 * zipFileURLOnServer, zipFileURLOnDevice and homeFileDirectory, all of which the load and
	 * unzip steps read.
	 */
	private void initializePage()
	{
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		webView = (WebView) pageView.findViewById(R.id.viewer_webview);

		//show the progress indicator on the action bar
		if (progressBar != null)
		{
			progressBarMenuItem.setVisible(true);
			progressBar.setVisibility(View.VISIBLE);
		}

		// Set before any work starts, so a menu rebuilt during download or extraction shows the
		// spinner.
		mWebViewDownloadInProgress = true;

		try
		{
			// A shortcut needs no zip: its remote URL and site-type choice come straight from the
			// album item.
			if (albumItem != null && albumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT"))
			{
				homeFileURL = albumItem.itemHTML_URL;
				defaultToDesktopSite = albumItem.defaultToDesktopSite;

			} else if (albumItem != null && albumItem.itemType.equalsIgnoreCase("TYPE_HTML"))
			{
				//get the name of the home html file
				homeFileName = albumItem.itemHTML_FileName;

				//get the name of the zip file
				zipFileName = albumItem.getItemFileSimpleName();
				String zipFileDirName = MINFileUtils.stringByDeletingPathExtension(zipFileName);
				homeFileDirectory = MINFileUtils
						.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, zipFileDirName);

				//get the path of the zip file on the device
				zipFileURLOnDevice = albumItem.getItemFileURLOnDevice();

				//get the url of the Zip file on the server
				zipFileURLOnServer = albumItem.getItemFileURLOnServer();

				// The home file URL is filled in only when both the device and server zip
				// locations are known.
				if (zipFileURLOnDevice != null && zipFileURLOnServer != null)
				{
					// fill in the home file url
					homeFileURL = MINFileUtils
							.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, zipFileDirName);
					homeFileURL = MINFileUtils.stringByAppendingPathComponent(homeFileURL, homeFileName);

					defaultToDesktopSite = albumItem.defaultToDesktopSite;

				}

			} else
			{
				//read the configuration for this html file from a json file on disk
				File file = new File(appConfig.currentMarketDirectoryOnDevice, pageDefinition.pageConfigFileName);
				// Keys missing from the config default to an empty name and to false for the
				// desktop site.
				JSONObject jsonObject = new JSONObject(LoadData.GetFileAsString(file));
				homeFileName = jsonObject.optString(kHomeFileName, "");
				zipFileName = jsonObject.optString(kZipFileName, "");
				defaultToDesktopSite = jsonObject.optBoolean(kDefaultToDesktopSite);

				//if the filename contains the url of the file, then just use that, otherwise assume it is
				// on the same server as the root of the content
				if (zipFileName.toLowerCase().startsWith("http"))
				{
					zipFileURLOnServer = zipFileName;
					zipFileName = MINFileUtils.lastPathComponent(zipFileName);
				} else
				{
					zipFileURLOnServer = MINFileUtils
							.stringByAppendingPathComponent(appConfig.currentMarketContentOnServer, zipFileName);
				}

				// In both cases the zip is stored in the market content directory on the device
				// under its local name.
				zipFileURLOnDevice = MINFileUtils
						.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, zipFileName);

				String zipFileDirName = MINFileUtils.stringByDeletingPathExtension(zipFileName);
				homeFileDirectory = MINFileUtils
						.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, zipFileDirName);
				homeFileURL = MINFileUtils
						.stringByAppendingPathComponent(appConfig.currentMarketContentOnDevice, zipFileDirName);
				homeFileURL = MINFileUtils.stringByAppendingPathComponent(homeFileURL, homeFileName);

			}

			bPageLoaded = false;

			// Shortcuts load at once; for zips, the home file already existing on disk means the
			// zip was expanded before, so no download or extraction is needed.
			if ((albumItem != null && albumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT")) ||
					isHTMLZipFileExpanded())
			{
				loadURL();

			} else
			{
				// download and/or expand the zip file off the UI thread
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						//check if the file has already been downloaded to the device
						File file = new File(zipFileURLOnDevice);

						// A zip already on the device is expanded without being downloaded again.
						if (file.exists())
						{
							unzipFile(zipFileURLOnDevice);

						} else
						{
							showProgressDialog(MINMainActivity.getSharedInstance()
									.getString(R.string.downloading_html_file), false, false, ProgressDialog.STYLE_HORIZONTAL);

							// A random GUID identifies this download job in the task's callbacks.
							UUID zipDownloadGUID = UUID.randomUUID();

							MINDownloadFileAsyncTask downloadZipFileAsyncTask = new MINDownloadFileAsyncTask(
									MINApplication
											.getAppContext(), zipDownloadGUID, zipFileURLOnServer, zipFileURLOnDevice,
									new AsyncFileDownloadResponse()
									{
										@Override
										public void fileDownloadProgress(UUID jobGUID,
										                                 final long bytesDownloaded,
										                                 final long totalBytes)
										{
											// Callbacks that arrive after the fragment is detached
											// are ignored, so they never touch a stale UI.
											if (isAdded())
											{
												MINMainActivity.getSharedInstance().runOnUiThread(new Runnable()
												{
													@Override
													public void run()
													{
														// Percentage of bytes received, e.g. 2500 of 10000
														// bytes gives 25; a total of -1 means the size is
														// unknown, so the dialog switches to indeterminate
														// instead.
														long dl_progress = (bytesDownloaded * 100) / totalBytes;
														if (totalBytes == -1)
														{
															setProgressDialogTypeToIndeterminate(true);
														} else
														{
															setProgressDialogTypeToIndeterminate(false);
															updateProgressDialog((int) dl_progress);
														}
													}
												});
											}
										}

										@Override
										public void fileDownloadFinished(UUID jobGUID,
										                                 boolean bDownloadedSuccessfully,
										                                 String fileOnServer,
										                                 String fileOnDevice)
										{
											if (isAdded())
											{
												dismissProgressDialog();

												// On failure the user is told and the page stays
												// empty; the OK button only closes the alert.
												if (!bDownloadedSuccessfully)
												{
													Log.d(TAG, "Unable to download zip file: " + fileOnServer);
													new AlertDialog.Builder(MINMainActivity.getSharedInstance())
															.setMessage(R.string.unable_to_download_html_file)
															.setPositiveButton(R.string.continue_button,
																	new DialogInterface.OnClickListener()
																	{
																		public void onClick(DialogInterface dialog,
																		                    int whichButton)
																		{

																		}
																	}).show();
												} else
												{
													// Expands the file at the device path the task
													// reports.
													unzipFile(fileOnDevice);
												}
											}
										}
									}
							);

							downloadZipFileAsyncTask.execute();

						}
					}
				}).start();

			}

		} catch (JSONException e)
		{
			// A malformed config file leaves the page unloaded, with only the stack trace logged.
			e.printStackTrace();
		}

	}

	/**
	 * Shows an indeterminate dialog, then extracts on a new thread and hands loading back to the
	 * UI thread.
	 */
	private void unzipFile(final String fileOnDevice)
	{
		showProgressDialog(MINMainActivity.getSharedInstance()
				.getString(R.string.downloading_expanding_files), false, true, ProgressDialog.STYLE_HORIZONTAL);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Log.d(TAG, "Attempting to unzip HTML file download: " + new File(fileOnDevice).getName());
					ZipFile zipFile = new ZipFile(fileOnDevice);
					// Extracting into homeFileDirectory creates the home file there, which is what
					// makes isHTMLZipFileExpanded true on later visits.
					zipFile.extractAll(homeFileDirectory);

					//now the fragment can load the html file
					MINMainActivity.getSharedInstance().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							loadURL();
						}
					});

					//remove the zip file once it has been expanded, unless it belongs to an album item
					if (albumItem == null)
					{
						File zipFileToDelete = new File(fileOnDevice);
						zipFileToDelete.delete();
					}

				} catch (ZipException e)
				{
					e.printStackTrace();

					// A corrupt or cut-short zip is removed as a used one is, so the next visit
					// downloads it again, and the user is told as for a failed download.
					if (albumItem == null)
					{
						new File(fileOnDevice).delete();
					}
					MINMainActivity.getSharedInstance().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (isAdded())
								new AlertDialog.Builder(MINMainActivity.getSharedInstance())
										.setMessage(R.string.unable_to_download_html_file)
										.setPositiveButton(R.string.continue_button, null).show();
						}
					});
				}

				//hide the progress dialog
				dismissProgressDialog();
			}
		}).start();
	}

	/**
	 * Always runs on the UI thread: directly from initializePage and changeSiteType, and through
	 * runOnUiThread from unzipFile.
	 */
	private void loadURL()
	{
		//show the progress indicator on the action bar
		if (progressBar != null)
		{
			progressBarMenuItem.setVisible(true);
			progressBar.setVisibility(View.VISIBLE);
		}

		mWebViewDownloadInProgress = true;

		WebViewClient webViewClient = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning false keeps links followed inside this WebView instead of handing them
				// to another app.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				//hide the progress indicator on the action bar
				if (progressBar != null)
				{
					progressBarMenuItem.setVisible(false);
					progressBar.setVisibility(View.INVISIBLE);
				}

				mWebViewDownloadInProgress = false;
				// The share intent is updated with the finished URL, so Share always sends the
				// page currently shown.
				setWebViewShareIntent(url);

			}

		};
		webView.setWebViewClient(webViewClient);

		android.webkit.WebSettings webSettings = webView.getSettings();
		// JavaScript and DOM storage are enabled for the packaged and remote pages alike.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// The site type chosen for this page decides the user agent the page is asked with.
		if (defaultToDesktopSite)
			MINNetworkingUtils.startSpoofingUserAgent(webView);
		else
			MINNetworkingUtils.stopSpoofingUserAgent(webView);

		//load the html file
		if (albumItem != null && albumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT"))
			webView.loadUrl(homeFileURL);
		else
			webView.loadUrl("file:" + homeFileURL);

	}

	private boolean isHTMLZipFileExpanded()
	{
		// Expansion is judged only by whether the home file path exists on disk.
		File file = new File(homeFileURL);
		if (file.exists())
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Re-enables the drawer indicator and always returns true.
	 */
	public boolean onBackPressed()
	{
		MINMainActivity.getSharedInstance().drawerToggle.setDrawerIndicatorEnabled(true);
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Kept so onPrepareOptionsMenu, setOptionMenuItems and changeSiteType can reach menu items
		// outside this callback.
		mMenu = menu;
		inflater.inflate(R.menu.webview_menu, menu);

		MenuItem webViewShareMenuItem = menu.findItem(R.id.webview_share);
		mWebViewActionProvider = (ShareActionProvider) MenuItemCompat
				.getActionProvider(webViewShareMenuItem);
		//set its intent: the menu is rebuilt when the drawer opens or closes, so it takes the page shown
		setWebViewShareIntent(webView != null && webView.getUrl() != null ? webView.getUrl() : "");

		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The progress item and its spinner are looked up on every prepare and hidden first;
		// setOptionMenuItems then shows them again if a load is still running.
		progressBarMenuItem = mMenu.findItem(R.id.progress_item);
		progressBarMenuItem.setVisible(false);

		progressBar = (ProgressBar) MenuItemCompat.getActionView(progressBarMenuItem)
				.findViewById(R.id.progress_spinner);
		progressBar.setVisibility(View.INVISIBLE);

		setOptionMenuItems();

		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		//show the icon for the current site type
		if (defaultToDesktopSite)
			menu.findItem(R.id.webview_site_type)
					.setIcon(appConfig.getCurrentStyleTemplate().buttonDesktopSiteImage);
		else
			menu.findItem(R.id.webview_site_type)
					.setIcon(appConfig.getCurrentStyleTemplate().buttonMobileSiteImage);

		super.onPrepareOptionsMenu(menu);

	}

	/**
	 * With the drawer open, the spinner and the WebView option group are hidden; with it closed,
	 * the group is shown, and so is the spinner while a load is in progress.
	 */
	private void setOptionMenuItems()
	{
		if (MINMainActivity.getSharedInstance().isDrawerOpen)
		{
			if (progressBar != null)
			{
				progressBarMenuItem.setVisible(false);
				progressBar.setVisibility(View.INVISIBLE);
			}

			//hide the WebView options group
			mMenu.setGroupVisible(R.id.option_group_webview, false);

		} else
		{
			if (mWebViewDownloadInProgress && progressBar != null)
			{
				progressBarMenuItem.setVisible(true);
				progressBar.setVisibility(View.VISIBLE);
			}

			//show the WebView options group
			mMenu.setGroupVisible(R.id.option_group_webview, true);

		}
	}

	/**
	 * This method defines the options menu item Cases and what action is taken in there.
	 *
	 * @param item The selected menu item
	 * @return boolean of MenuItem.OnMenuItemClickListener
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Nothing happens here for Share; sharing goes through the intent held by the
			// ShareActionProvider.
			case R.id.MenuItemShare:

				break;

			case R.id.webview_back:
				if (webView != null)
					webView.goBack();
				break;

			case R.id.webview_forward:
				if (webView != null)
					webView.goForward();
				break;

			case R.id.webview_refresh:
				if (webView != null)
					webView.reload();
				break;

			case R.id.webview_site_type:
				changeSiteType();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		// Handled items still pass to the superclass, just as unhandled ones do in the default
		// branch.
		return super.onOptionsItemSelected(item);
	}


	private void setWebViewShareIntent(String urlString)
	{
		// Does nothing until the menu has created the provider or while there is no main activity;
		// otherwise the text is the share label, a space, then the URL.
		if (mWebViewActionProvider != null &&
				MINMainActivity.getSharedInstance() != null)
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, MINMainActivity
					.getSharedInstance().getString(R.string.webview_share_subject));

			String contentString = getString(R.string.webview_share_content) + " " + urlString;

			shareIntent.putExtra(Intent.EXTRA_TEXT, contentString);
			mWebViewActionProvider.setShareIntent(shareIntent);
			Log.d(TAG, "setWebViewShareIntent: " + contentString);
		}
	}

	/**
	 * Flips the site type, saves it, updates the menu icon, shows a toast, and reloads so the new
	 * choice takes effect.
	 */
	private void changeSiteType()
	{
		//set default site to desktop property
		defaultToDesktopSite = !defaultToDesktopSite;

		//save the property for next launch
		if (albumItem != null)
		{
			albumItem.defaultToDesktopSite = defaultToDesktopSite;
			// For album items, the choice is stored on the item and written to the device through
			// its volume.
			volume.writeToDevice();

		} else
		{
			try
			{
				// write the page configuration file to disk
				synchronized (syncObject)
				{
					// The config file is rewritten holding only the home file name, the zip file
					// name and the site type.
					JSONObject json = new JSONObject();
					// write the configuration data into the JSON file
					json.put(kHomeFileName, homeFileName);
					json.put(kZipFileName, zipFileName);
					json.put(kDefaultToDesktopSite, defaultToDesktopSite);
					MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

					File file = new File(appConfig.currentMarketDirectoryOnDevice, pageDefinition.pageConfigFileName);
					FileWriter fileWriter = new FileWriter(file);
					fileWriter.write(json.toString());
					fileWriter.flush();
					fileWriter.close();
				}

			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}


		}

		//change the icon to reflect the current site type
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
		if (defaultToDesktopSite)
		{
			mMenu.findItem(R.id.webview_site_type)
					.setIcon(appConfig.getCurrentStyleTemplate().buttonDesktopSiteImage);
			Toast.makeText(MINMainActivity.getSharedInstance(),
					getString(R.string.site_type_request_desktop),
					Toast.LENGTH_LONG).show();

		} else
		{
			mMenu.findItem(R.id.webview_site_type)
					.setIcon(appConfig.getCurrentStyleTemplate().buttonMobileSiteImage);
			Toast.makeText(MINMainActivity.getSharedInstance(),
					getString(R.string.site_type_request_mobile),
					Toast.LENGTH_LONG).show();

		}

		//update the webview to reflect the new site type
		loadURL();

	}


}
