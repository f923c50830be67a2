package com.IxtaVo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.AdMob.MINAdMobManager;
import com.eltatia.common.LoadData;
import com.eltatia.common.LoadWebImageView;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.StringUtils;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class MINPageTypeTwitterFeedFragment extends Fragment {

	private final String TAG = getClass().getSimpleName();

	private View pageView;
	private MINPageDefinition pageDefinition; // the object that contains the page's configuration

	public Map<String, String> headerParametersDictionary = new HashMap<String, String>();
	private Menu mMenu;
	private ShareActionProvider mTwitterActionProvider;

	private ListView tweetsListView;
	private TwitterFeedAdapter adapter;

	private Twitter twitter;
	private Dialog auth_dialog;
	private SharedPreferences pref;
	private String oauth_url, oauth_verifier;
	private RequestToken requestToken = null;

	private List<twitter4j.Status> tweetStatusList = new ArrayList<twitter4j.Status>();
	private int currentPage = 0;

	private static final String kTwitterParameters = "TwitterParameters";
	private static final String kTwitterParameterKey = "ParameterKey";
	private static final String kTwitterParameterValue = "ParameterValue";
	private static final String kTwitterAPIKey = "TwitterAPIKey";
	private static final String kTwitterAPISecret = "TwitterAPISecret";
	private static final String kTwitterAccessToken = "TwitterAccessToken";
	private static final String kTwitterAccessTokenSecret = "TwitterAccessTokenSecret";
	private ProgressBar progressBar;
	private MenuItem progressBarMenuItem;
	private AccessToken accessToken;
	private boolean mWebViewDownloadInProgress;
	private boolean timelineEnded; // set when a page comes back empty; refresh clears it
	private getTweets tweetsTask; // the fetch started last; refresh cancels it, so its page is not added to the new list
	
	public MINPageTypeTwitterFeedFragment() {	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps pageDefinition, tweetStatusList and currentPage across
		// configuration changes, so a recreated view shows the same tweets and continues paging
		// from the same page.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		pageView = inflater.inflate(R.layout.page_twitter_feed_view_fragment, container, false);

		tweetsListView = (ListView) pageView.findViewById(R.id.tweetList);
		tweetsListView.setBackgroundColor(Color.WHITE);

		// Determine whether this fragment is being constructed for the first time (or as a result of a change event) or if it is being recalled from a state change
		if (pageDefinition == null)	{

			// pageDefinition is null when the fragment is being constructed for the first time

			// Look up the page definition from the item id passed in the arguments
			if(getArguments().containsKey("item_id")) {
				// item_id is passed as a string and parsed as an index into the market's page
				// array.
				pageDefinition = MINAppConfiguration.getSharedInstance().getCurrentMarketDefinition().pageArray.get(Integer.valueOf(getArguments().getString("item_id")));
			}

			// Maintain a weak reference to the page's fragment
			pageDefinition.weakFragment = new WeakReference<Fragment>(this);
		}

		this.initializePage();

		adapter = new TwitterFeedAdapter(this, tweetStatusList);
		tweetsListView.setAdapter(adapter);

		tweetsListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		tweetsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a row makes the share action send that tweet's text.
				twitter4j.Status tweetStatus = tweetStatusList.get(position);
				setTwitterShareIntent(tweetStatus);
			}
		});

		WeakHashMap<String, String> params = new WeakHashMap<String, String>();
		params.put("Page Name", pageDefinition.pageName);
		// This timed event is ended in onDetach with the same name and parameters.
		MINFlurryAgent.logEvent("Page View - " + pageDefinition.pageName, params, true); // Start a timed page view event

		// Set up to serve an Ad before page is created
		MINAdMobManager.getSharedInstance().loadBannerAd(pageDefinition);

		return pageView;
	}

	@Override
	public void onResume() { // called after onCreateView()
		// Show the ActionBar if it has been hidden
		ActionBar actionBar = MINMainActivity.getSharedInstance().getSupportActionBar();

		if (actionBar != null) {
			
			actionBar.show();

			// Show the logo, home, up affordance and title
			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

			actionBar.setTitle(pageDefinition.pageName);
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

		WeakHashMap<String, String> params = new WeakHashMap<String, String>();
		params.put("Page Name", pageDefinition.pageName);
		MINFlurryAgent.endTimedEvent("Page View - " + pageDefinition.pageName, params); // End the timed page view event
	}

	@Override
	public void onDestroy() {

		// Hide the progress indicator before the fragment goes away
		if (progressBar != null) {

			// The spinner is hidden so it does not stay visible in the shared action bar after
			// this fragment is gone.
			progressBarMenuItem.setVisible(false);
			progressBar.setVisibility(View.INVISIBLE);
		}

		mWebViewDownloadInProgress = false;

		super.onDestroy();
	}
	
	@Override
	// Provides an animation that will be played in response to a transaction
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim = null;

		// No animation when none was requested
		if (nextAnim == 0) {
			anim = null;
		} else {
			anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);	
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					
					// Check to see if the navigation drawer is currently opened and if so close it
					if(MINMainActivity.getSharedInstance().drawerLayout.isDrawerOpen(GravityCompat.START)) {
						MINMainActivity.getSharedInstance().drawerLayout.closeDrawer(MINMainActivity.getSharedInstance().recyclerView);
					}
				}
			});
		}

		return anim;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.twitter_page_menu, menu);

		MenuItem twitterShareMenuItem = menu.findItem(R.id.twitter_share);

		mTwitterActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(twitterShareMenuItem);

		// A null status leaves the share intent untouched. The intent is set only once a tweet row
		// is tapped.
		setTwitterShareIntent(null);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	// Set up the progress indicator and the menu item visibility before the menu is shown
	public void onPrepareOptionsMenu(Menu menu) {

		progressBarMenuItem = mMenu.findItem(R.id.progress_item);
		progressBarMenuItem.setVisible(false);
		// The progress spinner exists only after the options menu is prepared. Until then
		// progressBar is null, which is why other code checks it before use.
		progressBar = (ProgressBar) MenuItemCompat.getActionView(progressBarMenuItem).findViewById(R.id.progress_spinner);
		progressBar.setVisibility(View.INVISIBLE);

		setOptionMenuItems();

		super.onPrepareOptionsMenu(menu);
	}

	private void setOptionMenuItems() {

		// Dynamically set the visibility of menu items
		if (MINMainActivity.getSharedInstance().isDrawerOpen) {

			// Hide the progress indicator while the drawer is open
			if (progressBar != null) {
				progressBarMenuItem.setVisible(false);
				progressBar.setVisibility(View.INVISIBLE);
			}

			mMenu.setGroupVisible(R.id.option_group_twitter, false);

		} else {

			if (mWebViewDownloadInProgress) {
				
				if (progressBar != null) {
					progressBarMenuItem.setVisible(false);
					progressBar.setVisibility(View.INVISIBLE);
				}
			}

			mMenu.setGroupVisible(R.id.option_group_twitter, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bHandledOptionSelected = true; // value to return - true if the item clicked should NOT be processed further, otherwise false to allow additional processing

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.twitter_refresh:
				if (tweetsTask != null) {
					tweetsTask.cancel(false);
				}
				currentPage = 0;
				timelineEnded = false;
				tweetStatusList.clear();
				adapter.notifyDataSetChanged();
				// Refresh empties the list and resets paging first, so the fetch begins again at
				// page 1. There is no break here, so the result comes from the superclass handling
				// below.
				this.loadTweets();
				// falls through to the default handling

			case R.id.MenuItemShare:
				bHandledOptionSelected = super.onOptionsItemSelected(item);
				break;


			default:
				bHandledOptionSelected = super.onOptionsItemSelected(item);
				break;

		}

		return bHandledOptionSelected;
	}

	// Call to update the share intent
	private void setTwitterShareIntent(twitter4j.Status tweetStatus) {

		if (mTwitterActionProvider != null && MINMainActivity.getSharedInstance() != null) {

			if (tweetStatus != null) {

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				final String subjectItemSubject = MINMainActivity.getSharedInstance().getString(R.string.share_twitter_subject);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectItemSubject);

				final String tweetBody = getString(R.string.share_twitter_content) + "\n\n" + tweetStatus.getText();
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, tweetBody);

				mTwitterActionProvider.setShareIntent(shareIntent);

				Log.d(TAG, "setTwitterShareIntent: " + tweetBody);
			}
		}
	}

	private void initializePage() {
		File jsonFile = new File(MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, pageDefinition.pageConfigFileName);
		String jsonString = LoadData.GetFileAsString(jsonFile);

		try {
			JSONObject jsonObject = new JSONObject(jsonString);

			// getJSONArray throws when TwitterParameters is missing. The catch below then skips
			// client setup and no tweets are loaded.
			JSONArray jsonParametersArray = jsonObject.getJSONArray(kTwitterParameters);

			if (jsonParametersArray != null) {

				for (int i=0;i<jsonParametersArray.length();i++){

					JSONObject jsonParameter = jsonParametersArray.getJSONObject(i);

					String parameterKey = jsonParameter.optString(kTwitterParameterKey);
					String parameterValue = jsonParameter.optString(kTwitterParameterValue);
					headerParametersDictionary.put(parameterKey, parameterValue);
				}
			}

			// This must run before pref is read below, because it is the first place pref is
			// assigned.
			saveAPIStringsToSharedPreferences();

			twitter = new TwitterFactory().getInstance();

			twitter.setOAuthConsumer(pref.getString(kTwitterAPIKey, ""), pref.getString(kTwitterAPISecret, ""));

			// Determine if a token has already been obtained
			if (pref.getString(kTwitterAccessToken, "").isEmpty()) {
				new TokenGet().execute();
			} else {
				this.loadTweets();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadTweets() {
		tweetsTask = new getTweets();
		tweetsTask.execute();
	}

	private void saveAPIStringsToSharedPreferences() {
		// These preferences are private and scoped to the main activity.
		// The API strings from resources overwrite any stored values on every page initialization.
		pref = MINMainActivity.getSharedInstance().getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();

		edit.putString(kTwitterAPIKey, getString(R.string.twitter_api_key));
		edit.putString(kTwitterAPISecret, getString(R.string.twitter_api_secret));

		edit.commit();
	}

	private class getTweets extends AsyncTask<String, String, Boolean> {

		private List<twitter4j.Status> statuses;
		private int page; // the page this fetch asks for, counted on the UI thread in onPreExecute

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			mWebViewDownloadInProgress = false;

			if (progressBar != null) {
				progressBarMenuItem.setVisible(false);
				progressBar.setVisibility(View.INVISIBLE);
			}

			if (result) {
				// The page is added here on the UI thread, where the list view reads the list.
				tweetStatusList.addAll(statuses);
				timelineEnded = statuses.isEmpty();
				adapter.notifyDataSetChanged();
			} else {
				currentPage--;

				// A page left while its fetch ran is no longer attached to a context, and shows nothing.
				if (isAdded()) {
					Toast.makeText(MINMainActivity.getSharedInstance(), getString(R.string.error_retrieving_tweets), Toast.LENGTH_LONG).show();
				}
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mWebViewDownloadInProgress = true;

			if (progressBar != null) {
				progressBarMenuItem.setVisible(true);
				progressBar.setVisibility(View.VISIBLE);
			}

			// Paging is 1-based. currentPage starts at 0, so the first fetch requests page 1, and a
			// refresh resets it to 0 so the next fetch starts over at page 1. It is counted here, on
			// the UI thread where refresh resets it.
			currentPage++;

			if (currentPage < 1) {
				currentPage = 1;
			}
			page = currentPage;
		}

		@Override
		protected Boolean doInBackground(String... params) {

			Boolean bSuccess = false;
			Twitter twitterClient = getTwitter();

			try {
				if (MINPageTypeTwitterFeedFragment.this.isAdded()) {

					// "count" and "screen_name" come from the TwitterParameters entries in the
					// page's JSON config. When a key appears more than once, the last entry wins.
					int numberToRetrieve = Integer.parseInt(headerParametersDictionary.get("count"));
					String screenName = headerParametersDictionary.get("screen_name");

					Paging paging = new Paging(page, numberToRetrieve);
					statuses = twitterClient.getUserTimeline(screenName, paging);

					bSuccess = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// onPostExecute undoes the count, so the next attempt asks for the same page again. A
				// missing or non-numeric "count" parameter throws here too and is handled the same
				// way.
			}

			return bSuccess;
		}
	}

	private class TwitterFeedAdapter extends BaseAdapter {

		private final String TAG = getClass().getSimpleName();

		private MINPageTypeTwitterFeedFragment delegate;
		public Context context;
		public List<twitter4j.Status> statusList;

		public TwitterFeedAdapter(MINPageTypeTwitterFeedFragment delegate, List<twitter4j.Status> statusList) {

			this.delegate = delegate;
			this.statusList = statusList;
			this.context = MINPageTypeTwitterFeedFragment.this.getActivity();
		}

		@Override
		public int getCount() {
			return statusList.size();
		}

		@Override
		public Object getItem(int position) {
			return statusList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, because statuses are not given stable ids here.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row view is reused, and every field is rebound below, including the
			// thumbnail, so no stale data from the previous row remains.
			View rowView = view;
			// Inflate the view if it is null
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.tweet_list_item, null);
			}

			twitter4j.Status tweetStatus = statusList.get(position);

			TextView tweetTextView = (TextView)rowView.findViewById(R.id.textViewTwitterFeed);
			tweetTextView.setText(tweetStatus.getText());
			tweetTextView.setTextColor(Color.BLACK);
			// The text view is made non-focusable and non-clickable so the row still receives item
			// clicks. Links are handled by the custom movement method instead.
			tweetTextView.setMovementMethod(new CustomLinkMovementMethod()); // enable link to be processed from the view
			tweetTextView.setFocusable(false);
			tweetTextView.setClickable(false);
			tweetTextView.setLongClickable(false);

			String imageURL = tweetStatus.getUser().getProfileImageURL();
			if (!StringUtils.isNullOrBlank(imageURL)) {
				ImageView thumbnail = (ImageView)rowView.findViewById(R.id.imageViewTwitterFeed);
				new LoadWebImageView(thumbnail).execute(imageURL);
			} else {

				ImageView thumbnail = (ImageView)rowView.findViewById(R.id.imageViewTwitterFeed);
				// A row whose user has no profile image URL shows the bundled Twitter icon; a reused
				// row's earlier download no longer sets its image.
				thumbnail.setTag(null);
				thumbnail.setImageResource(R.drawable.twitter);
			}

			// Binding the last row requests the next page, which gives the list endless scrolling,
			// unless a page is being fetched or the timeline has ended.
			if (reachedEndOfList(position) && !mWebViewDownloadInProgress && !timelineEnded) {
				loadMoreTweets();
			}

			return rowView;
		}

		private boolean reachedEndOfList(int position) {
			return position == statusList.size() - 1;
		}

		private void loadMoreTweets() {
			delegate.loadTweets();
		}

	}

	/**
	 * This fires only the ClickableSpan under the touch point. It returns false for touches
	 * outside a link so the list row keeps handling them.
	 */
	public class CustomLinkMovementMethod extends LinkMovementMethod   {  

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			boolean bLinkTouched = false;
			int action = event.getAction();

			// Move and cancel events are ignored and return false.
			boolean bValidTouchEvent = (action == MotionEvent.ACTION_UP || 	action == MotionEvent.ACTION_DOWN);

			if (bValidTouchEvent) { 

				int x = (int) event.getX();  
				int y = (int) event.getY();  

				// Removing the padding and adding the scroll offset converts view coordinates into
				// layout coordinates. For example, a touch at x=50 with 10 padding and 0 scroll
				// maps to layout x=40.
				x -= widget.getTotalPaddingLeft();  
				y -= widget.getTotalPaddingTop();  

				x += widget.getScrollX();  
				y += widget.getScrollY();  

				Layout layout = widget.getLayout();  
				int line = layout.getLineForVertical(y);  
				int off = layout.getOffsetForHorizontal(line, x);  

				if (widget.getText() instanceof Spannable) { // Only spannable text can contain clickable links
					Spannable s = (Spannable)widget.getText(); 
					ClickableSpan[] clicks = s.getSpans(off, off, ClickableSpan.class);  

					if (clicks.length != 0) {  

						// ACTION_DOWN highlights the span and ACTION_UP performs the click, so a
						// press shows feedback before the link opens.
						if (action == MotionEvent.ACTION_UP) {  
							clicks[0].onClick(widget);  
						} else {
							Selection.setSelection(s, s.getSpanStart(clicks[0]), s.getSpanEnd(clicks[0]));  
						}

						bLinkTouched = true;  
					} else {  
						Selection.removeSelection(s);  
					}  
				} 
			}

			return bLinkTouched; // true to stop other processing; false to allow other processing
		}   
	} 

	/**
	 * A new client is built on each fetch from the stored consumer keys and access token. It is
	 * separate from the twitter field, which is used only for the OAuth exchange.
	 */
	private Twitter getTwitter() {

		ConfigurationBuilder builder = new ConfigurationBuilder();

		builder.setOAuthConsumerKey(pref.getString(kTwitterAPIKey, ""));
		builder.setOAuthConsumerSecret(pref.getString(kTwitterAPISecret, ""));
		//Access Token 
		String access_token = pref.getString(kTwitterAccessToken, "");
		// Access Token Secret
		String access_token_secret = pref.getString(kTwitterAccessTokenSecret, "");
		AccessToken accessToken = new AccessToken(access_token, access_token_secret);
		return new TwitterFactory(builder.build()).getInstance(accessToken);
	}

	private class TokenGet extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {
			try {
				requestToken = twitter.getOAuthRequestToken();
				Log.d("twitter", "requesttoken received");
				oauth_url = requestToken.getAuthorizationURL();
				Log.d("twitter", "oauth_url" + oauth_url);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			// oauth_url stays unchanged when the request fails. It is null on a first failure, and
			// onPostExecute then shows the error toast instead of the dialog.
			return oauth_url;
		}

		@Override
		protected void onPostExecute(String oauth_url) {
			if (oauth_url != null) {
				auth_dialog = new Dialog(MINPageTypeTwitterFeedFragment.this.getActivity());
				auth_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				auth_dialog.setContentView(R.layout.twitter_auth_dialog);
				WebView web = (WebView) auth_dialog.findViewById(R.id.webv);
				web.getSettings().setJavaScriptEnabled(true);
				web.loadUrl(oauth_url);
				web.setWebViewClient(new WebViewClient() {
					// onPageFinished can fire more than once for the callback URL. This flag makes
					// sure the token exchange starts only once.
					boolean authComplete = false;

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon){
						super.onPageStarted(view, url, favicon);
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);

						// The verifier is read from the query of the callback URL that the
						// authorization page redirects to.
						if (url.contains("oauth_verifier") && authComplete == false) {
							authComplete = true;
							Log.d("twitter", "oauth_verifier received");
							Uri uri = Uri.parse(url);
							oauth_verifier = uri.getQueryParameter("oauth_verifier");
							auth_dialog.dismiss();
							new AccessTokenGet().execute();
						} else if (url.contains("denied")) {
							auth_dialog.dismiss();
							Toast.makeText(
									MINPageTypeTwitterFeedFragment.this.getActivity(),
									" Permission Denied",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				auth_dialog.show();
				auth_dialog.setCancelable(true);
			} else {
				Toast.makeText(
						MINPageTypeTwitterFeedFragment.this.getActivity(),
						"Network Error or Invalid Credentials",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class AccessTokenGet extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				accessToken = twitter.getOAuthAccessToken(requestToken, oauth_verifier);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(kTwitterAccessToken, accessToken.getToken());
				editor.putString(kTwitterAccessTokenSecret, accessToken.getTokenSecret());
				// The token is committed only after showUser succeeds. If that call throws,
				// nothing is saved and the next initialization restarts the OAuth flow.
				twitter.showUser(accessToken.getUserId());
				editor.commit();
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			// This always returns true, so tweets are loaded even when the exchange failed. In
			// that case getTwitter reads empty token strings.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean response) {
			if (response) {
				loadTweets();
			}
		}
	}

}
