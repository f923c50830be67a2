/*
 * Shows a configured web address inside a WebView and manages the action bar around it.
 * onCreateView reads the page name, address and site type from the arguments, resolves the
 * address's tokens through MINAppConfiguration, then calls loadURL. loadURL refuses to start while
 * the shared in-progress flag is set, and onPageFinished clears that flag, hides the spinner and
 * points the share intent at the finished page. The options menu supplies back, forward, refresh,
 * share and a desktop/mobile toggle. The spinner references are only captured in
 * onPrepareOptionsMenu, so loads started before the menu exists show no spinner.
 */
package com.eltatia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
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
import com.model.MINAppConfiguration;
import com.model.MINGlobal;
import com.modere.shifting_retail_usa.R;

import java.util.ArrayList;
import java.util.List;

public class MINViewerWebFragment extends Fragment
{
    private final String TAG = getClass().getSimpleName();

    /**
     * Argument keys read in onCreateView; the site type under kDefaultToDesktopSite is only the
     * starting value and is replaced by the album item's own flag when both albumItem and volume
     * are set.
     */
    public static final String kPageName = "PageName";
    public static final String kViewerURL = "ViewerURL";
    public static final String kDefaultToDesktopSite = "DefaultToDesktopSite";

    /**
     * When albumItem and volume are both non-null, the item's site type wins over the argument,
     * and each toggle is written back into the item and saved through volume.writeToDevice.
     */
    public MINAlbumItem albumItem;
    public MINVolume volume;

    private WebView webView;
    private View pageView;

    /**
     * Captured on the first onResume only and put back in onDetach.
     */
    private String prevTitle;
    private String pageName;
    private String viewerURL;
    private boolean defaultToDesktopSite;
    private Menu mMenu;
    private ActionBar mActionBar;
    private String detokenizedURL;
    /**
     * Replaced by a new list on each detokenizeString call and read by loadURL; any entry blocks
     * the load.
     */
    private List<String> missingGlobalGUIDArray;
    private boolean mWebViewDownloadInProgress;

    /**
     * Rebuilt only when some global is missing, so it is meaningful only while
     * missingGlobalGUIDArray is non-empty.
     */
    private String missingGUIDString;

    private ShareActionProvider mWebViewActionProvider;

    /**
     * Both are assigned together in onPrepareOptionsMenu, which is why a non-null progressBar is
     * taken to mean progressBarMenuItem is usable too.
     */
    private ProgressBar progressBar;
    private MenuItem progressBarMenuItem;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance and its fields outlive a configuration change, but onCreateView runs again
        // with a new WebView, which is why initializePage resets the load flag.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        pageView = inflater.inflate(R.layout.viewer_webview_fragment, container, false);
        pageName = getArguments().getString(kPageName);
        viewerURL = getArguments().getString(kViewerURL);
        defaultToDesktopSite = getArguments().getBoolean(kDefaultToDesktopSite);

        // initializePage must come first: loadURL reads the WebView, detokenizedURL and
        // missingGlobalGUIDArray that it sets.
        initializePage();

        if (volume != null && albumItem != null)
        {
            // Applied before loadURL so the user agent chosen there matches the stored choice for
            // this album item.
            defaultToDesktopSite = albumItem.defaultToDesktopSite;
        }
        loadURL();

        // A page of the drawer (not an address that MINWebViewActivity shows) loads its banner ad
        // as the other pages do.
        if (getArguments().containsKey("item_id"))
        {
            // The item_id argument is a string parsed as an index into pageArray, e.g. "3" selects
            // pageArray.get(3); a non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            MINAdMobManager.getSharedInstance().loadBannerAd(MINAppConfiguration.getSharedInstance()
                    .getCurrentMarketDefinition().pageArray.get(Integer.valueOf(getArguments().getString("item_id"))));
        }
        return pageView;
    }

    @Override
    public void onResume()
    {
        mActionBar = MINMainActivity.getSharedInstance().getSupportActionBar();
        if (mActionBar != null)
        {
            // The title shown before this page is saved once, before being replaced, so onDetach can
            // restore it; a later resume finds the page's own name there.
            if (prevTitle == null)
            {
                prevTitle = mActionBar.getTitle().toString();
            }
            mActionBar.setTitle(pageName);
            // setDisplayOptions with a single flag replaces all display options, leaving only the
            // title shown.
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            mActionBar.show();
        }
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // mActionBar is set in onResume, so a fragment detached before resuming leaves the title
        // alone.
        if (mActionBar != null)
        {
            mActionBar.setTitle(prevTitle);
        }
        // Restores the drawer indicator here as well as in onOptionsItemSelected and
        // onBackPressed.
        MINMainActivity.getSharedInstance().drawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    public void onDestroy()
    {
        // The spinner belongs to the activity's action bar and outlives this fragment, so it is
        // hidden here and the flag cleared.
        if (progressBar != null)
        {
            progressBarMenuItem.setVisible(false);
            progressBar.setVisibility(View.INVISIBLE);
        }

        mWebViewDownloadInProgress = false;
        super.onDestroy();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation anim = null;
        // A zero nextAnim returns null, which leaves the transition to the default behaviour, and
        // then the drawer is not closed from here.
        if (nextAnim != 0)
        {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            // Close the navigation drawer once the transition animation has finished
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {

                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (MINMainActivity.getSharedInstance().drawerLayout.isDrawerOpen(GravityCompat.START))
                    {
                        // The drawer is closed by passing its content view, the activity's
                        // recyclerView.
                        MINMainActivity.getSharedInstance().drawerLayout.closeDrawer(MINMainActivity.getSharedInstance().recyclerView);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
        }
        return anim;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept for changeSiteType and onPrepareOptionsMenu, which look up the site type item
        // through this reference.
        mMenu = menu;
        inflater.inflate(R.menu.webview_menu, menu);

        MenuItem webViewShareMenuItem = menu.findItem(R.id.webview_share);
        mWebViewActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(webViewShareMenuItem);
        // The menu is rebuilt whenever the drawer opens or closes, so the share intent takes the
        // page shown; before any page loads its text ends with the content string and a space.
        setWebViewShareIntent(webView != null && webView.getUrl() != null ? webView.getUrl() : "");

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        if (defaultToDesktopSite)
        {
            // Each time the menu is prepared, the site type icon is set from the current flag, so
            // it matches after the menu is rebuilt.
            mMenu.findItem(R.id.webview_site_type).setIcon(appConfig.getCurrentStyleTemplate().buttonDesktopSiteImage);
        }
        else
        {
            mMenu.findItem(R.id.webview_site_type).setIcon(appConfig.getCurrentStyleTemplate().buttonMobileSiteImage);
        }
        progressBarMenuItem = mMenu.findItem(R.id.progress_item);
        progressBarMenuItem.setVisible(true);
        // The spinner lives inside the progress item's action view, so it is found through that
        // view.
        progressBar = (ProgressBar) MenuItemCompat.getActionView(progressBarMenuItem).findViewById(R.id.progress_spinner);
        progressBar.setVisibility(View.VISIBLE);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled cases break out and still return the superclass result, the same value the
        // default case returns.
        switch (item.getItemId()) {
            case android.R.id.home:
                MINMainActivity.getSharedInstance().drawerToggle.setDrawerIndicatorEnabled(true);
                getActivity().onBackPressed();
                break;

            case R.id.webview_back:
                if (webView != null)
                {
                    webView.goBack();
                }
                break;

            case R.id.webview_forward:
                if (webView != null)
                {
                    webView.goForward();
                }
                break;

            case R.id.webview_refresh:
                if (webView != null)
                {
                    String currentURL = webView.getUrl();
                    // Without a current address (nothing loaded yet), detokenizedURL is loaded
                    // directly instead of through loadURL, so neither the reachability checks nor
                    // the in-progress flag apply.
                    if (StringUtils.isNullOrBlank(currentURL))
                    {
                        webView.loadUrl(detokenizedURL);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                break;

            case R.id.webview_site_type:
                changeSiteType();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-enables the drawer indicator and returns true in every case.
     */
    public boolean onBackPressed()
    {
        MINMainActivity.getSharedInstance().drawerToggle.setDrawerIndicatorEnabled(true);
        return true;
    }

    private void setWebViewShareIntent(String urlString)
    {
        // The provider is null until onCreateOptionsMenu runs, and onPageFinished can call this
        // before then, so such calls set nothing.
        if (mWebViewActionProvider != null &&
                MINMainActivity.getSharedInstance() != null)
        {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    MINMainActivity.getSharedInstance().getString(R.string.webview_share_subject));

            // The text is the localized content string, one space, then the address, e.g. the
            // content string followed by " " and the URL of the finished page.
            String contentString = getString(R.string.webview_share_content) + " " + urlString;
            shareIntent.putExtra(Intent.EXTRA_TEXT, contentString);
            mWebViewActionProvider.setShareIntent(shareIntent);
            Log.d(TAG, "setWebViewShareIntent: " + contentString);
        }
    }

    private void changeSiteType()
    {
        // The toggle is applied at once to the flag, the saved item and the icon; the reload that
        // follows is skipped if a load is still in progress, so the new user agent is used only on
        // a later load.
        defaultToDesktopSite = !defaultToDesktopSite;

        if (volume != null && albumItem != null)
        {
            albumItem.defaultToDesktopSite = defaultToDesktopSite;
            // Saves the whole volume so the album item's choice is kept for the next time this
            // page opens.
            volume.writeToDevice();
        }

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        if (defaultToDesktopSite)
        {
            mMenu.findItem(R.id.webview_site_type).setIcon(appConfig.getCurrentStyleTemplate().buttonDesktopSiteImage);
            // The toast names the newly requested site type, matching the icon just set.
            Toast.makeText(MINMainActivity.getSharedInstance(), getString(R.string.site_type_request_desktop), Toast.LENGTH_LONG).show();
        }
        else
        {
            mMenu.findItem(R.id.webview_site_type).setIcon(appConfig.getCurrentStyleTemplate().buttonMobileSiteImage);
            Toast.makeText(MINMainActivity.getSharedInstance(), getString(R.string.site_type_request_mobile), Toast.LENGTH_LONG).show();
        }

        loadURL();
    }

    private void initializePage()
    {
        webView = (WebView) pageView.findViewById(R.id.viewer_webview);
        // A new view (e.g. after the activity is recreated) has no load running yet, whatever the
        // old view's was.
        mWebViewDownloadInProgress = false;
        // Resolving here also fills missingGlobalGUIDArray and missingGUIDString, which loadURL
        // checks before requesting anything.
        detokenizedURL = detokenizeString(viewerURL);
    }

    private String detokenizeString(String tokenizedString)
    {
        // A fresh list on each call keeps GUIDs from an earlier address from blocking this one.
        missingGlobalGUIDArray = new ArrayList<>();
        String detokenizedString = MINAppConfiguration.getSharedInstance().convertTokenizedString(tokenizedString, missingGlobalGUIDArray);

        // Build a comma separated list of the globals that could not be resolved
        if (missingGlobalGUIDArray.size() > 0)
        {
            missingGUIDString = "";
            for (String missingGUID : missingGlobalGUIDArray)
            {
                // Each missing GUID is listed by its global's display name when that global exists
                // and by the raw GUID otherwise, e.g. a known "Region" and an unknown "b" give
                // "Region, b".
                MINGlobal global = MINAppConfiguration.getSharedInstance().getGlobalByGUID(missingGUID);

                if (global != null)
                {
                    String globalDisplayName = global.globalDisplayName;
                    if (missingGUIDString.length() == 0)
                    {
                        missingGUIDString = globalDisplayName;
                    }
                    else
                    {
                        missingGUIDString = missingGUIDString + ", " + globalDisplayName;
                    }
                }
                else
                {
                    if (missingGUIDString.length() == 0)
                    {
                        missingGUIDString = missingGUID;
                    }
                    else
                    {
                        missingGUIDString = missingGUIDString + ", " + missingGUID;
                    }
                }
            }
        }

        return detokenizedString;
    }

    private void loadURL()
    {
        // While a load is in progress, further calls do nothing. The flag is cleared only by
        // onPageFinished, by each failure branch below, by initializePage for a new view, and by
        // onDestroy.
        if (!mWebViewDownloadInProgress)
        {
            if (progressBar != null)
            {
                progressBarMenuItem.setVisible(true);
                progressBar.setVisibility(View.VISIBLE);
            }

            mWebViewDownloadInProgress = true;

            // Failures are checked in this order: no network, empty address, unresolved globals;
            // each hides the spinner, clears the flag and shows its own long toast.
            if (!MINAppConfiguration.getSharedInstance().isNetworkReachable())
            {
                if (progressBar != null)
                {
                    progressBarMenuItem.setVisible(false);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                mWebViewDownloadInProgress = false;

                Context context = MINApplication.getAppContext().getApplicationContext();
                CharSequence text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
            else if (StringUtils.isNullOrBlank(detokenizedURL))
            {
                if (progressBar != null)
                {
                    progressBarMenuItem.setVisible(false);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                mWebViewDownloadInProgress = false;

                Context context = MINApplication.getAppContext().getApplicationContext();
                CharSequence text = MINMainActivity.getSharedInstance().getString(R.string.bad_url);
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
            else if (missingGlobalGUIDArray.size() > 0)
            {
                if (progressBar != null)
                {
                    progressBarMenuItem.setVisible(false);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                mWebViewDownloadInProgress = false;

                Context context = MINApplication.getAppContext().getApplicationContext();
                // The unresolved globals follow the message after a blank line.
                CharSequence text = MINMainActivity.getSharedInstance().getString(R.string.url_missing_values) + "\n\n" + missingGUIDString;
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
            else
            {
                // A new client is installed on every load; returning false from
                // shouldOverrideUrlLoading keeps link navigation inside this WebView.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        if (progressBar != null)
                        {
                            progressBarMenuItem.setVisible(false);
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        mWebViewDownloadInProgress = false;

                        setWebViewShareIntent(url);
                    }

                });
                // JavaScript is enabled before each request.
                webView.getSettings().setJavaScriptEnabled(true);
                // The site type chosen for this page decides the user agent the page is asked with.
                if (defaultToDesktopSite)
                {
                    MINNetworkingUtils.startSpoofingUserAgent(webView);
                }
                else
                {
                    MINNetworkingUtils.stopSpoofingUserAgent(webView);
                }

                MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                // Reachability is checked again right before the request, with the same cleanup
                // and toast as the first check.
                if (!appConfig.isNetworkReachable())
                {
                    if (progressBar != null)
                    {
                        progressBarMenuItem.setVisible(false);
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                    mWebViewDownloadInProgress = false;

                    Context context = MINApplication.getAppContext().getApplicationContext();
                    CharSequence text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
                else
                {
                    // The flag stays set from here until onPageFinished, so repeated loadURL calls
                    // during the request do nothing.
                    webView.loadUrl(detokenizedURL);
                }
            }
        }
    }

}
