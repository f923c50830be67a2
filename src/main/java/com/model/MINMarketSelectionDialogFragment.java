package com.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.StringUtils;
import com.eltatia.common.Utils;
import com.modere.shifting_retail_usa.R;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * @interface MINMarketSelectionDialogFragment
 * @discussion The MINMarketSelectionDialogFragment class allows the user to pick a market of the current region.
 * @super Extends the DialogFragment class.
 */
public class MINMarketSelectionDialogFragment extends DialogFragment {
    // ************************************** Properties **********************************************
    private final String TAG = getClass().getSimpleName(); /** Holds the class name. */
    protected MINMarket currentMarketInfo; /** Holds the market that is currently selected by user. */

    private Toolbar toolbar; /** Holds a reference to the toolbar. */
    private View view; /** Holds a reference to the view. */
    private SearchView searchView; /** Holds a reference to the search view. */
    private ExpandableListView listView; /** Holds the list of available retailer markets. */
    private FancyButton refreshButton; /** Holds a reference to the refresh button. */
    private TextView scopeLabelTextView; /** Holds a reference to the scope label. */
    private Spinner scopeFilterSpinner; /** Stores the list of scopes. */

    private ProgressDialog progressDialog; /** holds a reference to progress dialog */
    private LayoutInflater inflater; /** Holds a reference to the inflater. */

    private ViewGroup viewContainer; /** Holds a reference to the container. */
    private ExpandableMarketsListAdapter adapter; /** Holds a reference to the adapter. */
    private ArrayList<String> scopeFilterArray; /** Holds a reference to the scope filter. */
    public OnMarketSelectedListener mCallback; /** Holds a reference to the listener. */

    // *************************************** Public Methods ***********************************************
    /** This fragment is called when the fragment moves to "onAttach."
     * @param context, context for application
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Activity activity = null;
        // mCallback is only assigned when the context is an Activity. For any other context it
        // keeps its previous value.
        if (context instanceof Activity){
            activity = (Activity) context;
        }
        if (activity != null) {
            // Verify that the host activity implements the callback interface
            try {
                // Instantiate the OnMarketSelectedListener so we can send events to the host
                mCallback = (OnMarketSelectedListener) activity;
            } catch (ClassCastException e) {
                // The activity doesn't implement the interface, throw exception
                throw new ClassCastException(activity.toString()
                        + " must implement OnMarketSelectedListener");
            }
        }
    }

    /** This event is triggered soon after onCreateView().
     * @param none
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so the width is only
        // adjusted when a dialog exists.
        if (dialog != null) {
            Utils.getSharedInstance().setDialogWidth(dialog);
        }
    }

    /**
     * This method is used to create the dialog without a title.
     * @param savedInstanceState, The bundle of results returned from a previous instance of the Dialog that was saved.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * This method is used to setup toolbar.
     */
    private void setupToolbar() {
        // The layout may lack a toolbar. In that case the title and colour are simply not applied.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar); // Attaching the layout to the toolbar object

        if ( toolbar != null) {
            // set the customized string value for title header
            MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
            String title = appConfig.getCurrentRegion().selectMarketTitleString;
            // A blank region title falls back to the bundled string resource.
            if ( StringUtils.isNullOrBlank(title)) {
                title = getString(R.string.select_market_title);
            }
            toolbar.setTitle(title);

            toolbar.setBackgroundColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor);
        }
    }

    /**
     * This method is used to set the style template for each view.
     */
    private void initializeAllCustomizableViews() {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        searchView.setBackgroundColor(Color.WHITE);
        listView.setBackgroundColor(Color.WHITE);
        scopeLabelTextView.setText(R.string.current_filter);
        if ( appConfig.getCurrentStyleTemplate() != null) {
            MINStyleTemplate.customizeTopButton(refreshButton);
            MINStyleTemplate.customizeTopButton(refreshButton);
        }
    }

    /**
     * This method is used to run the fragment.
     * @param inflater, Represents the inflater.
     * @param container, Represents the container.
     * @param savedInstanceState, The bundle of results returned from a previous instance of the Dialog that was saved.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the DialogFragment places this view itself. In dialog mode
        // the container is null.
        view = inflater.inflate(R.layout.market_selection_dialog_fragment, container, false);
        /*
         * Set up instance variables
         */
        this.inflater = inflater;
        viewContainer = container;

        /*
         * Cache the relevant view controllers for the main view
         */
        searchView = (SearchView) view.findViewById(R.id.market_list_search_view);
        refreshButton = (FancyButton) view.findViewById(R.id.market_list_refresh_button);
        scopeLabelTextView = (TextView) view.findViewById(R.id.market_list_scopeLabel);
        scopeFilterSpinner = (Spinner) view.findViewById(R.id.market_list_scopeSpinner);
        listView = (ExpandableListView) view.findViewById(R.id.market_list_listView);

        /*
         * Set up the views
         */
        initializeAllCustomizableViews();
        setupToolbar();

        /*
         * Set up listeners
         */
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Group and child positions index the adapter's visible list, which reflects the
                // current scope and search, not the region's full list.
                currentMarketInfo = adapter.marketCategoriesArray.get(groupPosition).marketsArray.get(childPosition);
                if ( currentMarketInfo != null) {

                    // find the target category associated with this market
                    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                    MINMarketCategory targetMarketCategory = null;
                    // The search walks the region's full category list rather than the adapter's,
                    // because setScope and searchData fill the visible list with copied
                    // categories. The callback therefore receives the region's own category
                    // object. If no market matches the GUID, targetMarketCategory stays null and
                    // is passed on as null.
                    for ( MINMarketCategory marketCategory: appConfig.getCurrentRegion().marketCategoriesArray) {
                        for ( MINMarket marketInfo : marketCategory.marketsArray) {
                            if ( marketInfo.marketGUID.equals(currentMarketInfo.marketGUID)) {
                                // target market category found.
                                targetMarketCategory = marketCategory;
                                break;
                            }
                        }
                        // The inner break only leaves the markets loop, so this second check is
                        // what ends the outer loop once a match is found.
                        if ( targetMarketCategory != null) {
                            break;
                        }
                    }

                    // The "network unreachable" toast appears only when the market is not
                    // installed and there is no network. An installed market can still be loaded
                    // offline.
                    if (! isMarketDefinitionInstalled(currentMarketInfo.marketGUID) &&
                            (! appConfig.isNetworkReachable())) {
                        Context context = MINApplication.getAppContext().getApplicationContext();
                        String text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
                        // The toast uses the application context, so it does not depend on this
                        // fragment's view still being attached.
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                        return false;
                    } else {
                        final MINMarketCategory finalTargetMarketCategory = targetMarketCategory;
                        // an installed market can also be unloaded
                        if (isMarketDefinitionInstalled(currentMarketInfo.marketGUID)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                    .setTitle(currentMarketInfo.marketName)
                                    .setMessage(R.string.select_app_option)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.button_load,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Fire the listener to update the user's choice
                                                    // go ahead and launch this market
                                                    mCallback.onMarketSelected(MINMarketSelectionDialogFragment.this, finalTargetMarketCategory, currentMarketInfo);
                                                    dismiss();
                                                }
                                            }
                                    )
                                    .setNegativeButton(R.string.button_cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // User cancelled the dialog
                                                }
                                            }
                                    )
                                    .setNeutralButton(R.string.button_unload,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // unload this market
                                                    uninstallMarketDefinition();
                                                }
                                            }
                                    );
                            builder.show();

                        } else {
                            // Build the Alert Dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                    .setTitle(currentMarketInfo.marketName)
                                    .setMessage(R.string.select_app_option)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.button_load,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Fire the listener to update the user's choice
                                                    // go ahead and launch this market
                                                    mCallback.onMarketSelected(MINMarketSelectionDialogFragment.this, finalTargetMarketCategory, currentMarketInfo);
                                                    dismiss();
                                                }
                                            }
                                    )
                                    .setNegativeButton(R.string.button_cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // User cancelled the dialog
                                                }
                                            }
                                    );
                            builder.show();
                        }
                    }
                }
                // Both the handled and the unhandled paths return false to the list view.
                return false;
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshMarketDefinition();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String searchString) {
                adapter.searchData(searchString);
                return false;
            }
            @Override
            public boolean onQueryTextChange(String searchString) {
                adapter.searchData(searchString);
                return false;
            }
        });

        // log change market
        MINFlurryAgent.logEvent("Change Market", true);

        /*
         * Load the data for the markets
         */
        loadMarketDefinitions();
        return view;
    }

    /**
     * This method is used to check whether the market definition is installed.
     * @param marketGUID, Represents market guid.
     * @return marketIsInstalled, Represents market that has been selected or not.
     */
    private boolean isMarketDefinitionInstalled(String marketGUID) {

        boolean marketIsInstalled = false;
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        MINMarketDefinition targetMarketDefinition = appConfig.getCurrentRegion().getMarketDefinitionWithMarketGUID(marketGUID);
        // A market with no definition in the current region counts as not installed.
        if ( targetMarketDefinition!= null && targetMarketDefinition.marketDefinitionIsInstalled) {
            marketIsInstalled = true;
        }
        return marketIsInstalled;
    }

    /**
     * This method is invoked by the refresh button; it performs no action.
     */
    private void refreshMarketDefinition() {
    }

    /**
     * This method is used to display the data showing errors.
     */
    private void showLoadError() {
        // due to load errors, update interface and inform user of error in load process
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unable_to_read_app_definition)
                .setCancelable(false)
                .setPositiveButton(R.string.back_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        }
                );
        builder.show();
    }

    /**
     * This method is used to load the market categories of the current region into the list.
     */
    private void loadMarketDefinitions() {

        /*
         * Load the definition from the model
         */
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        // showLoadError does not return early. The adapter is still built from the current region
        // after the dialog is shown.
        if (appConfig.getCurrentAppDefinition() == null) {
            showLoadError();
        }
        /*
        * Load the markets and set up the filter
        */
        adapter = new ExpandableMarketsListAdapter(inflater, appConfig.getCurrentRegion().marketCategoriesArray);
        listView.setAdapter(adapter);

        // The spinner must be set up before the initial setScope call. Its first entry is also
        // no_scope, so the list starts unfiltered whichever of the two applies last.
        setupScopeFilter();
        adapter.setScope(getString(R.string.no_scope));
    }

    /**
     * This method is used to setup scope filter.
     */
    private void setupScopeFilter() {

        scopeFilterArray = new ArrayList<String>();
        // The first spinner entry is no_scope, so position 0 means all categories. Positions 1 to
        // n follow the region's category order; three categories give four entries.
        scopeFilterArray.add(getString(R.string.no_scope));
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        for ( MINMarketCategory category: appConfig.getCurrentRegion().marketCategoriesArray) {
            scopeFilterArray.add(category.marketCategoryName);
        }
        // getActivity is used here, so this must only run while the fragment is attached.
        ArrayAdapter<String> scopeFilterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, scopeFilterArray);
        scopeFilterSpinner.setAdapter(scopeFilterAdapter);
        scopeFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes scopeFilterArray directly, because that same list backs the
                // spinner's adapter.
                final String newScopeFilter = scopeFilterArray.get(position);
                adapter.setScope(newScopeFilter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });
    }

    /**
     * This method is used to uninstall the market definition of the currently selected market.
     */
    private void uninstallMarketDefinition() {
        // The market's own definition is preferred. A lookup by GUID in the current region is the
        // fallback. In both cases, only an installed definition is uninstalled.
        MINMarketDefinition marketDefinition = currentMarketInfo.getMarketDefinition();
        if ( marketDefinition != null) {
            if (marketDefinition.marketDefinitionIsInstalled) {
                marketDefinition.uninstallMarketDefinition();
            }
        } else {
            // get a market definition from the current region
            marketDefinition = MINAppConfiguration.getSharedInstance().getCurrentRegion().getMarketDefinitionWithMarketGUID(currentMarketInfo.marketGUID);
            if ( marketDefinition != null && marketDefinition.marketDefinitionIsInstalled) {
                marketDefinition.uninstallMarketDefinition();
            }
        }

        // This redraws the rows so the "installed" label reflects the uninstall.
        adapter.notifyDataSetChanged();
    }

    /**
     * This method is used to expand all the categories present in the available list of market definitions.
     * This method is used in ExpandableMarketsListAdapter setScope and searchData..
     */
    private void expandAll(){

        // This expands only the groups currently visible, so it has to run after the visible list
        // is rebuilt.
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++){
            listView.expandGroup(i);
        }
    }

    /**
     * This method is used to set the current market that has been selected by the user and reload the adapter to display available market definitions.
     * @param marketInfo, current selection of market that has been chosen by the user.
     */
    protected void setCurrentMarketInfo(MINMarket marketInfo) {

        // This compares references, not GUIDs. Passing an equal but distinct MINMarket still
        // replaces the field and refreshes the list.
        if ( currentMarketInfo != marketInfo) {
            currentMarketInfo = marketInfo;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This method is called to show the progress dialog.
     * @param message, The message shown in the progress dialog.
     * @param cancelable, Indicates where the dialog can be cancelled or not.
     * @param indeterminate, Indicates whether the progress bar will be determinate or not.
     * @param style, Indicates the style of the progress bar.
     */
    private void showProgressDialog(final String message, final boolean cancelable, final boolean indeterminate, final int style) {

        // All progress dialog work is posted to the main activity's UI thread, so these helpers
        // may be called from any thread.
        MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any dialog still showing is dismissed before the field is replaced. Otherwise
                // the old one would stay on screen with no reference left to close it.
                if ( progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(MINMainActivity.getSharedInstance());
                progressDialog.setMessage(message);
                progressDialog.setCancelable(cancelable);
                progressDialog.setIndeterminate(indeterminate);
                progressDialog.setProgressStyle(style);
                if ( style == ProgressDialog.STYLE_HORIZONTAL ) {
                    // With a maximum of 100 in the horizontal style, updateProgressDialog values
                    // are percentages from 0 to 100.
                    progressDialog.setMax(100);
                }
                progressDialog.show();
            }
        });
    }

    /**
     * This method is used to update the progress of the progress dialog.
     * @param progress, Represents the progress value.
     */
    private void updateProgressDialog(final int progress) {

        MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is only applied while the dialog is showing. Updates that arrive after
                // dismissal are dropped.
                if ( progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    /**
     * This method is used to switch the progress dialog between determinate and indeterminate.
     * @param indeterminate, Indicates whether the progress bar will be determinate or not.
     */
    private void setProgressDialogTypeToIndeterminate(final boolean indeterminate) {

        MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the other helpers, this one changes the mode even when the dialog is not
                // showing.
                if ( progressDialog != null) {
                    progressDialog.setIndeterminate(indeterminate);
                }
            }
        });
    }

    /**
     * This method is called to dismiss progress dialog.
     */
    private void dismissProgressDialog() {

        MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /*
     * Define the container activity must implement this interface
    */
    public interface OnMarketSelectedListener {
        void onMarketSelected(MINMarketSelectionDialogFragment dialog, MINMarketCategory marketCategory, MINMarket marketInfo);
    }

    // ********************************** Internal Class *****************************************
    public class ExpandableMarketsListAdapter extends BaseExpandableListAdapter {
        // ********************************** Properties **********************************************
        private ArrayList<MINMarketCategory> originalMarketCategoriesArray = new ArrayList<MINMarketCategory>(); /** Stores all the categories from the list of markets for the selected region. */
        private ArrayList<MINMarketCategory> marketCategoriesArray = new ArrayList<MINMarketCategory>(); /** It stores all the visible categories from the list of markets for the selected region. */
        private String currentScope = ""; /** Indicates the current scope. */
        public LayoutInflater inflater; /** Indicates an inflater instance. */

        // *************************************** Public Methods ***********************************************
        /** This is the constructor for the ExpandableMarketsListAdapter class.
         * @param _inflater, The default LayoutInflater
         * @param _categories, The list of MINMarketCategory objects for the selected region.
         */
        public ExpandableMarketsListAdapter(LayoutInflater _inflater, ArrayList<MINMarketCategory> _categories) {
            inflater = _inflater;
            // set up the array lists for populating the list
            marketCategoriesArray.addAll(_categories);
            originalMarketCategoriesArray.addAll(_categories);
        }

        /** This event returns MINMarket object for the particular groupPosition and childPosition.
         * @param groupPosition, Represents the group position.
         * @param childPosition, Represents the children position.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {

            // Positions are relative to the visible, filtered list, as in getChildrenCount and
            // getGroup.
            return marketCategoriesArray.get(groupPosition).marketsArray.get(childPosition);
        }

        /** This event returns ID for the inner row.
         * @param groupPosition, Represents the group position.
         * @param childPosition, Represents the children position.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Every child and group id is 0. hasStableIds returns false, so the list does not rely
            // on these ids.
            return 0;
        }

        /** This event returns View for the inner row of each child.
         * @param groupPosition, Represents the group position.
         * @param childPosition, Represents the children position.
         * @param isLastChild, Indicates the whether it is last child or not.
         * @param convertView, Represents the View object.
         * @param parent, Represents the parent view group.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            /*
             * Get the market information for this row and instantiate
             * a new view when there is no view available
             */
            MINMarket market = (MINMarket) getChild(groupPosition, childPosition);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.market_row_details, parent, false);
            }
            /*
             * Get all the relevant views for this row
             */
            TextView marketNameLabel = (TextView) convertView.findViewById(R.id.marketNameLabel);
            TextView marketDescriptionLabel = (TextView) convertView.findViewById(R.id.marketDescriptionLabel);
            TextView marketStatusLabel = (TextView) convertView.findViewById(R.id.marketStatusLabel);
            // set market logo to image url
            String imageURLString = MINFileUtils.stringByAppendingPathComponent(MINPreferences.getSharedInstance().getCurrentRegionDirOnServer(),
                    market.marketImage);
            ImageView marketImageView = (ImageView) convertView.findViewById(R.id.marketImageView);
            // The image URL is the current region's server directory with the market's image name
            // appended as a path component.
            Glide.with(getActivity()).load(imageURLString).into(marketImageView);

            MINAppConfiguration.getSharedInstance();
            // Set the relevant fields
            marketNameLabel.setText(market.marketName);
            marketDescriptionLabel.setText(market.marketDescription);
            // Show whether or not the market is installed
            if ( isMarketDefinitionInstalled(market.marketGUID)) {
                marketStatusLabel.setText(R.string.market_installed);
            } else {
                // Rows are recycled through convertView, so the label must be cleared explicitly.
                // Otherwise a reused row could still show "installed" for a market that is not.
                marketStatusLabel.setText("");
            }

            return convertView;
        }

        /** This event returns count of the children for that particular group.
         * @param groupPosition, Represents the group position.
         */
        @Override
        public int getChildrenCount(int groupPosition) {

            return marketCategoriesArray.get(groupPosition).marketsArray.size();
        }

        /** This event returns MINMarketCategory object for the particular groupPosition.
         * @param groupPosition, Represents the group position.
         */
        @Override
        public Object getGroup(int groupPosition) {

            return marketCategoriesArray.get(groupPosition);
        }

        /** This event returns total count of the group.
         */
        @Override
        public int getGroupCount() {

            return marketCategoriesArray.size();
        }

        /** This event is used when the list view is collapsed.
         * @param groupPosition, Represents the group position.
         */
        @Override
        public void onGroupCollapsed(int groupPosition) {

            super.onGroupCollapsed(groupPosition);
        }

        /** This event is used when the list view is expanded.
         * @param groupPosition, Represents the group position.
         */
        @Override
        public void onGroupExpanded(int groupPosition) {

            super.onGroupExpanded(groupPosition);
        }

        /** This event returns ID for the outer row.
         * @param groupPosition, Represents the group position.
         */
        @Override
        public long getGroupId(int groupPosition) {

            return 0;
        }

        /** This event returns View for the outer row.
         * @param groupPosition, Represents the group position.
         * @param isExpanded, Indicates the whether it is expanded.
         * @param convertView, Represents the View object.
         * @param parent, Represents the parent view group.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.market_row_group,
                        null);
            }

            MINMarketCategory category = (MINMarketCategory) getGroup(groupPosition);
            ((CheckedTextView)convertView).setText(category.marketCategoryName);
            ((CheckedTextView)convertView).setChecked(isExpanded);

            return convertView;
        }

        /** This event returns boolean value based on whether or not each child or group id changed.
         */
        @Override
        public boolean hasStableIds() {

            return false;
        }

        /** This event returns boolean value based on whether or not the child can be selected.
         * @param groupPosition, Represents the group position.
         * @param childPosition, Represents the children position.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            return true;
        }

        /** This method is used to set the scope of selected market from the list.
         * @param scope, Represents the scope for the particular region.
         */
        public void setScope(String scope) {

            // The visible list is emptied and the view notified before refilling. Categories are
            // then expanded again after the second notify, because expandAll works on the groups
            // present at that moment.
            currentScope = scope;

            // clear out the currently visible markets array
            marketCategoriesArray.clear();
            notifyDataSetChanged();
            expandAll();
            // The scope is compared with the no_scope string ignoring case. That entry shows every
            // category unchanged.
            if ( currentScope.equalsIgnoreCase(getString(R.string.no_scope))) {
                marketCategoriesArray.addAll(originalMarketCategoriesArray);
            } else {
                // only display markets in this category
                for (MINMarketCategory category: originalMarketCategoriesArray ) {
                    ArrayList<MINMarket> marketInfoArray = category.marketsArray;
                    ArrayList<MINMarket> newMarketInfoArray = new ArrayList<MINMarket>();
                    if ( category.marketCategoryName.equalsIgnoreCase(currentScope)) {
                        // The matching category is copied with a new markets list, so later
                        // changes to the visible list do not touch the region's category. Names
                        // are compared ignoring case, so every category whose name differs only by
                        // case is shown.
                        MINMarketCategory copiedCategory = new MINMarketCategory();
                        copiedCategory.marketCategoryName = category.marketCategoryName;
                        copiedCategory.marketsArray = newMarketInfoArray;
                        marketCategoriesArray.add(copiedCategory);
                        // add each member of the old array to the array list
                        for ( MINMarket marketInfo: marketInfoArray) {
                            newMarketInfoArray.add(marketInfo);
                        }
                    }
                }
            }
            // The second notify and expand show the refilled list with all its groups open.
            notifyDataSetChanged();
            expandAll();
        }

        /** This method is used to search market based on character entered by the user.
         * This method is used in expandable markets list adapter.
         * @param searchString, Holds the character entered by the user.
         */
        public void searchData(String searchString) {
            // The query and the market fields are both lower-cased with the default locale, so
            // matching is case-insensitive.
            String query = searchString.toLowerCase();

            // clear out the currently visible markets array
            marketCategoriesArray.clear();
            notifyDataSetChanged();
            expandAll();
            // An empty query hands control back to setScope, which rebuilds the list from the
            // current scope. Clearing the search field therefore restores the scoped view rather
            // than showing everything.
            if ( query.isEmpty()) {
                setScope(currentScope);
            } else {
                // duplicate the structure in the new array list, but copy only those that have a match
                for (MINMarketCategory category: originalMarketCategoriesArray ) {
                    MINMarketCategory copiedCategory = null;
                    ArrayList<MINMarket> marketInfoArray = category.marketsArray;
                    ArrayList<MINMarket> newMarketInfoArray = new ArrayList<MINMarket>();
                    // skip entire category when set by scope
                    if ((currentScope.isEmpty()) || currentScope.equalsIgnoreCase(getString(R.string.no_scope)) || category.marketCategoryName.equalsIgnoreCase(currentScope)) {
                        for ( MINMarket marketInfo: marketInfoArray) {
                            boolean bMatchFound = false;
                            // check to see if the length is zero. If it is, then copy
                            // to new array
                            if ( query.length() == 0 ) {
                                bMatchFound = true;
                            } else {
                                // A market matches if the lower-cased query occurs anywhere in its
                                // name or its description. Blank names and blank descriptions are
                                // skipped. For example, "mar" matches a name of "Main Market".
                                if ( ! StringUtils.isNullOrBlank(marketInfo.marketName)) {
                                    if ( marketInfo.marketName.toLowerCase().contains(query)) {
                                        bMatchFound = true;
                                    }
                                }
                                if ( ! StringUtils.isNullOrBlank(marketInfo.marketDescription)) {
                                    if ( marketInfo.marketDescription.toLowerCase().contains(query)) {
                                        bMatchFound = true;
                                    }
                                }
                            }
                            if ( bMatchFound) {
                                // A copied category is created and added only on its first
                                // matching market, so categories with no matches are left out.
                                // Categories keep their original order.
                                if ( copiedCategory == null) {
                                    copiedCategory = new MINMarketCategory();
                                    copiedCategory.marketCategoryName = category.marketCategoryName;
                                    copiedCategory.marketsArray = new ArrayList<MINMarket>();
                                    marketCategoriesArray.add(copiedCategory);
                                }
                                copiedCategory.marketsArray.add(marketInfo);
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged();
            expandAll();
        }
    }

}
