/*
 * Wraps the UAirship message-center list with this app's page handling. The message-center view
 * comes from the superclass. This class adds the page-definition lookup, a timed page-view event,
 * a banner ad, and action-bar setup. The options menu has a refresh item that asks the UAirship
 * inbox to fetch messages, and the item is hidden while the navigation drawer is open. The
 * lifecycle sequence matches the RSS feed page: look up on first view creation, log until detach,
 * and title on resume.
 */
package com.PrivaFen;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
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

import com.AdMob.MINAdMobManager;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINMainActivity;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;
import com.urbanairship.UAirship;
import com.urbanairship.messagecenter.MessageCenterFragment;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class MINPageTypeNotificationsFragment extends MessageCenterFragment {
	private View pageView;
	private MINPageDefinition pageDefinition;
	private final String TAG = this.getClass().getSimpleName();
	private Menu mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps pageDefinition across activity recreation, so the lookup
		// below runs only once.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass builds the message list view; this class only adds page handling around
		// it.
		pageView = super.onCreateView(inflater, container, savedInstanceState);
		if (this.pageDefinition == null) {
			// item_id is parsed from a string into an index into the market's pageArray, e.g. "2"
			// selects entry 2.
			if (this.getArguments().containsKey("item_id")) {
				this.pageDefinition = MINAppConfiguration.getSharedInstance()
						.getCurrentMarketDefinition().pageArray.get(Integer
						.valueOf(this.getArguments().getString("item_id")));
			}

			// The weak reference lets the page definition reach this fragment without holding it
			// in memory.
			this.pageDefinition.weakFragment = new WeakReference<>(this);
		}

		WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
		parameters.put("Page Name", this.pageDefinition.pageName);
		// A timed event, closed in onDetach under the same "Page View - " name.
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
		// Reapplied on each resume so the title matches this page after returning from elsewhere.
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
	public void onDetach() {
		super.onDetach();

		WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
		parameters.put("Page Name", this.pageDefinition.pageName);
		// The name must match the one logged in onCreateView or the timed event is not ended.
		MINFlurryAgent.endTimedEvent(
				"Page View - " + this.pageDefinition.pageName, parameters);
	}

	@Override
	public void onDestroy() {
		if (MINMainActivity.getSharedInstance() != null) {
			// Guarded because the shared activity reference may be null by this point.
			MINMainActivity.getSharedInstance()
					.setSupportProgressBarIndeterminateVisibility(false);
		}
		super.onDestroy();
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation nextAnimation = null;
		// A zero resource id means no animation; returning null keeps the default transition.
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
					// The drawer closes only after the page transition finishes.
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
		// Stored for setOptionMenuItems, which needs this to have run before any menu preparation.
		mMenu = menu;
		inflater.inflate(R.menu.notification_view_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Visibility is reset on each preparation, so it follows the drawer's current state.
		setOptionMenuItems();

		super.onPrepareOptionsMenu(menu);
	}

	private void setOptionMenuItems() {
		// Reads the drawer flag the shared activity keeps, not the drawer layout itself.
		if (MINMainActivity.getSharedInstance().isDrawerOpen) {
			// Hide this menu item when the drawer is showing
			MenuItem menuItem = mMenu.findItem(R.id.refreshNotifications);
			if (menuItem != null) {
				menuItem.setVisible(false);
			}
		} else {
			// Show this menu item when the drawer is NOT showing
			MenuItem menuItem = mMenu.findItem(R.id.refreshNotifications);
			if (menuItem != null) {
				menuItem.setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refreshNotifications:
			Log.d(TAG, "Starting message request");
			// Only requests a refresh; this method handles no result, and the message-center list
			// shows any new messages.
			UAirship.shared().getInbox().fetchMessages();
			break;

		default:
			break;
		}
		// Returning the superclass result leaves the refresh item unreported as consumed.
		return super.onOptionsItemSelected(item);
	}
}
