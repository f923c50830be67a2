/*
 * Shows one RSS feed as a tappable list for a page definition from the current market. On first
 * view creation the "item_id" argument indexes the market's pageArray. The definition gets a weak
 * link back to this fragment. initializePage installs a new RSSFeedAdapter, which starts the
 * download and calls loadFinished back through the adapter. mFeedLoadInProgress is shared by
 * initializePage, loadFinished and the menu callbacks, and it decides whether the toolbar spinner
 * shows. Tapping a row opens MINWebViewActivity on the entry's link. A timed page-view event runs
 * from view creation until detach.
 */
package com.LorreLor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.AdMob.MINAdMobManager;
import com.eltatia.common.Entry;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINWebViewActivity;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class MINPageTypeRSSFeedFragment extends Fragment {
	private View pageView;
	private MINPageDefinition pageDefinition;
	/**
	 * Request code used when a tapped entry launches the web view activity.
	 */
	public static final int WEBVIEW_REQUEST_CODE = 20;
	/**
	 * Forwarded as DefaultToDesktopExtra on every row tap.
	 */
	private boolean defaultToDesktopSite;
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * setWebViewShareIntent does nothing while this is null.
	 */
	private ShareActionProvider mWebViewActionProvider;
	private Menu mMenu;
	private ProgressBar progressBar;
	private MenuItem progressBarMenuItem;
	private boolean mFeedLoadInProgress; // set when initializePage starts a load; loadFinished clears it

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps pageDefinition across activity recreation, so onCreateView
		// skips the lookup the second time.
		setRetainInstance(true);
		// Without this the options-menu callbacks below are never invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		pageView = inflater.inflate(R.layout.page_rssfeedview_fragment,
				container, false);

		// item_id arrives as a string and is parsed to an index, e.g. "3" selects
		// pageArray.get(3).
		if (this.pageDefinition == null) {
			if (this.getArguments().containsKey("item_id")) {
				this.pageDefinition = MINAppConfiguration.getSharedInstance()
						.getCurrentMarketDefinition().pageArray.get(Integer
						.valueOf(this.getArguments().getString("item_id")));
			}

			// A weak reference lets the page definition reach this fragment without keeping it
			// alive.
			this.pageDefinition.weakFragment = new WeakReference<>(this);
		}

		// Each view creation starts a fresh load; pageView must already be inflated because
		// initializePage looks up the list in it.
		initializePage();

		WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
		parameters.put("Page Name", this.pageDefinition.pageName);
		// The final true makes the event timed; onDetach ends it under the same "Page View - "
		// name, so both names must match.
		MINFlurryAgent.logEvent("Page View - " + this.pageDefinition.pageName,
				parameters, true);

		// Load the banner ad
		MINAdMobManager.getSharedInstance().loadBannerAd(this.pageDefinition);

		return pageView;
	}

	@Override
	public void onResume() {
		ActionBar actionBar = MINMainActivity.getSharedInstance()
				.getSupportActionBar();
		// Done on every resume so the title shows this page again after returning from another
		// screen.
		if (actionBar != null) {
			actionBar.show();

			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO
					| ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setTitle(this.pageDefinition.pageName);
		}
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
		parameters.put("Page Name", this.pageDefinition.pageName);
		// The name is built exactly as in onCreateView so the timed event started there is the one
		// that ends.
		MINFlurryAgent.endTimedEvent(
				"Page View - " + this.pageDefinition.pageName, parameters);
	}

	@Override
	public void onDestroy() {
		// Guarded because the shared activity reference can be null here.
		if (MINMainActivity.getSharedInstance() != null) {
			MINMainActivity.getSharedInstance()
					.setSupportProgressBarIndeterminateVisibility(false);
		}
		super.onDestroy();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation nextAnimation = null;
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so onPrepareOptionsMenu and setOptionMenuItems can look items up; both assume this
		// ran first.
		mMenu = menu;
		inflater.inflate(R.menu.rss_feed_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Shows the spinner while a load runs. loadFinished hides it again.
		progressBarMenuItem = mMenu.findItem(R.id.progress_item);
		progressBarMenuItem.setVisible(mFeedLoadInProgress);
		// The spinner lives inside the progress item's action view, not in the fragment layout.
		progressBar = (ProgressBar) MenuItemCompat.getActionView(
				progressBarMenuItem).findViewById(R.id.progress_spinner);
		progressBar.setVisibility(mFeedLoadInProgress ? View.VISIBLE : View.INVISIBLE);

		setOptionMenuItems();

		super.onPrepareOptionsMenu(menu);
	}

	private void setOptionMenuItems() {
		// While the drawer is open, the spinner stays visible during a load and refresh is hidden.
		// With the drawer closed, only refresh is shown and the spinner is left as it is.
		if (MINMainActivity.getSharedInstance().isDrawerOpen) {
			// Hide this menu item when the drawer is showing
			if (progressBar != null && mFeedLoadInProgress) {
				progressBarMenuItem.setVisible(true);
				progressBar.setVisibility(View.VISIBLE);
			}
			MenuItem menuItem = mMenu.findItem(R.id.refreshRSSFeed);
			if (menuItem != null) {
				menuItem.setVisible(false);
			}
		} else {
			// Show this menu item when the drawer is NOT showing
			MenuItem menuItem = mMenu.findItem(R.id.refreshRSSFeed);
			if (menuItem != null) {
				menuItem.setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refreshRSSFeed:
			// Refresh builds a new adapter, which discards the old rows and starts a new download.
			initializePage();
			break;

		default:
			break;
		}
		// Returning the superclass result means the selection is not reported as consumed here.
		return super.onOptionsItemSelected(item);
	}

	private void setWebViewShareIntent(String urlString) {
		if (mWebViewActionProvider != null
				&& MINMainActivity.getSharedInstance() != null) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The text is the share-content string, a space and the URL, e.g. "Read this" + " " +
			// url.
			shareIntent.setType("text/plain");
			shareIntent
					.putExtra(
							Intent.EXTRA_SUBJECT,
							MINMainActivity.getSharedInstance().getString(
									R.string.webview_share_subject));
			String contentString = getString(R.string.webview_share_content)
					+ " " + urlString;
			shareIntent.putExtra(Intent.EXTRA_TEXT, contentString);
			mWebViewActionProvider.setShareIntent(shareIntent);
			Log.d(TAG, "setWebViewShareIntent: " + contentString);
		}
	}

	private void initializePage() {
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		// Offline: only a toast is shown; no load starts and mFeedLoadInProgress is left
		// unchanged.
		if (!appConfig.isNetworkReachable()) {
			Context context = MINApplication.getAppContext()
					.getApplicationContext();
			CharSequence text = MINMainActivity.getSharedInstance().getString(
					R.string.network_unreachable);
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		} else {
			// progressBar stays null until the menu has been prepared once; before that, only the
			// flag below records the load.
			if (progressBar != null) {
				progressBarMenuItem.setVisible(true);
				progressBar.setVisibility(View.VISIBLE);
			}
			mFeedLoadInProgress = true;
			ListView listView = (ListView) pageView
					.findViewById(R.id.page_rss_feed_listview);
			// The adapter constructor itself reads the page's config file and starts the fetch.
			listView.setAdapter(new RSSFeedAdapter(this,
					this.pageDefinition.pageConfigFileName, getActivity()));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						final View view, int position, long id) {
					RSSFeedAdapter selectedAdapter = (RSSFeedAdapter) parent
							.getAdapter();

					// The clicked position indexes the adapter's public mMessages list directly.
					Entry entry = selectedAdapter.mMessages.get(position);

					// open WebView with URL
					Intent webViewerIntent = new Intent(
							MINMainActivity.getSharedInstance(),
							MINWebViewActivity.class);
					// The volume and GUID extras are empty; only the title and link carry entry
					// data.
					webViewerIntent.putExtra(
							"CurrentVolumeFileURLExtra",
							"");
					webViewerIntent.putExtra(
							"CurrentItemGUIDExtra",
							"");
					webViewerIntent.putExtra(
							"PageNameExtra",
							entry.title);
					webViewerIntent.putExtra(
							"PageURLExtra",
							entry.link);
					webViewerIntent
							.putExtra(
									"DefaultToDesktopExtra",
									defaultToDesktopSite);
					// Launching from the fragment routes the result back to this fragment under
					// WEBVIEW_REQUEST_CODE.
					startActivityForResult(webViewerIntent, WEBVIEW_REQUEST_CODE);

				}
			});
		}
	}
	
	public void loadFinished() {
		// Cleared first so that later onPrepareOptionsMenu calls keep the spinner hidden even when
		// progressBar is still null.
		mFeedLoadInProgress = false;
		if (progressBar != null) {
			progressBarMenuItem.setVisible(false);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
}
