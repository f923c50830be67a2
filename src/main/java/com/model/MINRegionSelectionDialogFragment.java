/*
 * Shows a dialog listing the region categories and regions of the shared app configuration's
 * current app definition, and lets the user narrow the list by category with a spinner or by text
 * with a search view. Tapping a region offers to load it, which notifies the host activity through
 * OnRegionSelectedListener; if the region is already installed, it also offers to unload it.
 * resetAppDefinition builds an ExpandableRegionsListAdapter that keeps the definition's categories
 * as an original list, and setScope and searchData rebuild a filtered list from that original. The
 * refresh button and the empty-definition check download the definition JSON, install it as the
 * current definition and rebuild the adapter. onCreateView must run before any of this, because it
 * stores the inflater and the view handles that the adapter and filters use.
 */
package com.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.eltatia.common.AsyncFileDownloadResponse;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINDownloadFileAsyncTask;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.StringUtils;
import com.eltatia.common.Utils;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.commons.io.FilenameUtils;

public class MINRegionSelectionDialogFragment extends DialogFragment {

    // Class fields
    private final String TAG = getClass().getSimpleName();
    private Toolbar toolbar;
    private View view;
    private LayoutInflater inflater;
    private ViewGroup viewContainer;
    private FancyButton refreshButton;
    private SearchView searchView;
    private ExpandableListView listView;
    private TextView scopeLabelTextView;
    private Spinner scopeFilterSpinner;
    /**
     * Replaced with a new instance each time resetAppDefinition runs; the listeners read this
     * field when they fire, so they act on the latest adapter.
     */
    private ExpandableRegionsListAdapter adapter;
    /**
     * Index 0 holds the no-scope entry and later indexes hold category names in definition order,
     * so a spinner position indexes this list directly.
     */
    private ArrayList<String> scopeFilterArray;
    /**
     * Only one progress dialog is kept; showProgressDialog dismisses any showing instance before
     * it creates a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * The region tapped last; the alert button callbacks and uninstallRegion read it after the
     * click handler has returned.
     */
    protected MINRegion currentRegionInfo;

    // Interface
    public  OnRegionSelectedListener mCallback;
    public interface OnRegionSelectedListener {

        /**
         * The category passed here is the one found in the current app definition by region GUID,
         * so it can be null when no GUID matches.
         */
        void onRegionSelected(MINRegionSelectionDialogFragment dialog, MINRegionCategory regionCategoryInfo, MINRegion regionInfo);

    }

    // Lifecycle Overrides
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure parent activity implements the interface
        Activity activity = null;
        // Only an Activity context is cast; a host activity that lacks the interface makes
        // attaching fail with a ClassCastException naming that activity.
        if (context instanceof Activity){
            activity =(Activity) context;
        }
        if (activity != null) {
            try {
                mCallback = (OnRegionSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnRegionSelectedListener");
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The width is applied in onStart because the dialog's window exists by then; it is
        // reapplied each time the fragment starts.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Utils.getSharedInstance().setDialogWidth(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        Dialog dialog = super.onCreateDialog(savedInstance);
        // requestFeature has to run before any content is set on the window, which is why it is
        // done here, before the fragment attaches its view.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;

    }

    // Private Helpers
    private void setupToolbar() {
        // Set up the toolbar
        //
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; when it is absent, both title and colour setup
        // are skipped.
        if (toolbar != null) {
            MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
            String title = (appConfig.getCurrentAppDefinition() != null) ? appConfig.getCurrentAppDefinition().selectRegionTitleString : null;
            // A null or blank title, or no app definition, falls back to the string resource.
            if (StringUtils.isNullOrBlank(title)) {
                title = getString(R.string.select_region_title);
            }
            toolbar.setTitle(title);
            // The colour comes from the current style template's top background colour.
            toolbar.setBackgroundColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor);
        }

    }

    private void initializeAllCustomizableViews() {

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        searchView.setBackgroundColor(Color.WHITE);
        listView.setBackgroundColor(Color.WHITE);
        scopeLabelTextView.setText(R.string.current_filter);

        // The white backgrounds and the label text are always set; the button styling happens only
        // when a style template is loaded.
        if (appConfig.getCurrentStyleTemplate() != null) {
            MINStyleTemplate.customizeTopButton(refreshButton);
            MINStyleTemplate.customizeTopButton(refreshButton);
        }

    }
    // Overrides
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // attachToRoot is false because the DialogFragment adds the returned view to the dialog
        // itself.
        view = inflater.inflate(R.layout.region_selection_dialog_fragment, container, false);

        // Kept so that resetAppDefinition can hand it to a new adapter whenever the definition is
        // reloaded.
        this.inflater = inflater;
        this.viewContainer = container;

        // Obtain Handle to Views
        searchView = (SearchView) view.findViewById(R.id.region_list_search_view);
        refreshButton = (FancyButton) view.findViewById(R.id.region_list_refresh_button);
        scopeLabelTextView = (TextView) view.findViewById(R.id.region_list_scopeLabel);
        scopeFilterSpinner = (Spinner) view.findViewById(R.id.region_list_scopeSpinner);
        listView = (ExpandableListView) view.findViewById(R.id.region_list_listView);

        // Must come after the findViewById calls, since it dereferences the search view, list
        // view, label and button found above.
        initializeAllCustomizableViews();

        // Set up the toolbar
        //
        setupToolbar();

        // on selecting a region, offer to load (or unload) it
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, final int childPosition, long id) {

                // The positions index the adapter's filtered list, not the definition; after a
                // search, for example, group 0 may be a copy holding only the matching regions, so
                // the region is read from the adapter.
                currentRegionInfo = adapter.regionCategoriesArray.get(groupPosition).regionsArray.get(childPosition);
                if (currentRegionInfo != null) {

                    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                    // first lets find the category of the region they picked
                    MINRegionCategory targetAppCategory = null;
                    // The adapter's groups can be filtered copies, so the category is looked up
                    // again in the current definition by region GUID; the listener then receives
                    // the definition's own category object, or null when nothing matches.
                    for (MINRegionCategory appCategory : appConfig.getCurrentAppDefinition().regionCategoriesArray) {
                        for (MINRegion appInfo : appCategory.regionsArray) {
                            if (appInfo.regionGUID.equals(currentRegionInfo.regionGUID)) {
                                targetAppCategory = appCategory; // found the region they selected...
                                break;
                            }
                        }
                        // The inner break only leaves the region loop; this check stops the outer
                        // category loop once a match is found.
                        if (targetAppCategory != null) {
                            break;
                        }
                    }

                    // check to see if we have a connection
                    if (!appConfig.isRegionInstalled(currentRegionInfo)) {
                        if (!appConfig.isNetworkReachable()) {
                            Context context = MINApplication.getAppContext().getApplicationContext();
                            CharSequence text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
                            int duration = Toast.LENGTH_LONG;

                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                            return false;
                        }
                    }

                    // Copied to a final local so that the anonymous button listeners can capture
                    // it.
                    final MINRegionCategory finalTargetAppCategory = targetAppCategory;
                    // An installed region gets a third, neutral Unload button; a region that is
                    // not installed gets only Load and Cancel.
                    if (appConfig.isRegionInstalled(currentRegionInfo)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                .setTitle(currentRegionInfo.regionName)
                                .setMessage(R.string.select_app_option)
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_load, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // ... and we should alert any observers (mostly the main activity) that we picked a region
                                        mCallback.onRegionSelected(MINRegionSelectionDialogFragment.this, finalTargetAppCategory, currentRegionInfo);
                                        MINRegionSelectionDialogFragment.this.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setNeutralButton(R.string.button_unload, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // uninstall the region
                                        uninstallRegion();

                                    }
                                });
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                .setTitle(currentRegionInfo.regionName)
                                .setMessage(R.string.select_app_option)
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_load, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // ... and we should alert any observers (mostly the main activity) that we picked a region
                                        mCallback.onRegionSelected(MINRegionSelectionDialogFragment.this, finalTargetAppCategory, currentRegionInfo);
                                        MINRegionSelectionDialogFragment.this.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                });
                        builder.show();
                    }

                    return false;
                }

                return false;
            }
        });

        // A manual refresh always shows the progress spinner.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshAppDefinition();

            }
        });

        // Both submit and every text change refilter, so the list follows each keystroke;
        // returning false leaves the search view's default handling in place.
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

        // Logs an analytics event each time the dialog's view is built.
        MINFlurryAgent.logEvent("Change App", true);

        // When there is no app definition this shows the load error and returns, and the check
        // below is then skipped because the definition is still null.
        resetAppDefinition();

        // If the loaded definition has no regions, refresh it... the views aren't up yet,
        // so we wait a moment before calling it
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        if (appConfig.getCurrentAppDefinition() != null) {
            ArrayList<MINRegionCategory> regionCategoriesArray = appConfig.getCurrentAppDefinition().regionCategoriesArray;
            if ((regionCategoriesArray == null) || (regionCategoriesArray.isEmpty())) {
                // Posting through runOnUiThread creates the Handler on the main thread, so the
                // refresh runs there after 1000 ms with the progress spinner shown.
                MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override public void run() {
                                refreshAppDefinition();
                            }
                        }, 1000);

                    }
                });
            }
        }

        return view;

    }

    /**
     * Refreshes always show progress; updateAppDefinition takes the flag so that a download can
     * also run silently.
     */
    private void refreshAppDefinition() {
        updateAppDefinition(true);
    }

    /**
     * When the network is unreachable nothing happens: no progress dialog, no message and no
     * download.
     */
    private void updateAppDefinition(final boolean showProgressBar) {
        final MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        if (appConfig.isNetworkReachable()) {

            if (showProgressBar) {
                // show a dialog to let the user know we're busy updating things...
                showProgressDialog(getString(R.string.downloading_region_definitions), false, true, ProgressDialog.STYLE_SPINNER);
            }

            // Both paths join their directory with the same fixed file name, so the server copy
            // lands at the path that MINAppDefinition is later built from.
            String fileOnDevice = FilenameUtils.concat(appConfig.appDirectoryOnDevice, "miAppDefinition.json");
            String fileOnServer = FilenameUtils.concat(MINPreferences.getSharedInstance().getSettings_appDefinitionDirOnServer(), "miAppDefinition.json");
            // A fresh job GUID is made for each download; the callbacks below ignore it.
            UUID appDefGUID = UUID.randomUUID();

            Log.d(TAG, "####updateAppDefinition-> downloading appDefinition.json");
            MINDownloadFileAsyncTask downloadAppDefinitionFileAsyncTask
                    = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), appDefGUID, fileOnServer, fileOnDevice,
                    new AsyncFileDownloadResponse() {
                        @Override
                        public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {
                            // do nothing for now
                        }

                        @Override
                        public void fileDownloadFinished(UUID jobGUID, final boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {

                            // Dismissal comes before the visibility check so that the spinner
                            // closes even when the result is dropped.
                            if (showProgressBar) {
                                dismissProgressDialog();
                            }

                            // The download can finish after this dialog has been dismissed or
                            // hidden. A result that arrives then is dropped, so no alert is built
                            // and the list is not rebuilt for a dialog that is no longer on
                            // screen; the progress dialog is closed all the same.
                            if ((getDialog()== null) ||(!getDialog().isShowing())) {
                                return;
                            }

                            if (!bDownloadedSuccessfully) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.unable_to_download_app_definition)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        });
                                builder.show();
                            } else {
                                File file = new File(fileOnDevice);
                                // On success the definition is parsed again from the device file
                                // and installed as current; resetAppDefinition then rebuilds the
                                // list, and the scope returns to none.
                                if (file.exists()) {
                                    // reset the appDefinition and refresh our table View
                                    appConfig.setCurrentAppDefinition(new MINAppDefinition(fileOnDevice));
                                    resetAppDefinition();
                                }
                            }

                        }
                    }
            );
            // Starts the asynchronous download and returns at once; the list changes only when
            // fileDownloadFinished runs.
            downloadAppDefinitionFileAsyncTask.execute();

        }

    }

    /**
     * Used when the configuration has no current app definition; the Back button only closes the
     * alert.
     */
    private void showLoadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.unable_to_read_app_definition)
                .setCancelable(false)
                .setPositiveButton(R.string.back_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();
    }

    /**
     * Builds a fresh adapter and spinner from the current definition, so any earlier scope or
     * search filtering is dropped.
     */
    private void resetAppDefinition() {
        // Create a list
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        if (appConfig.getCurrentAppDefinition() == null) {
            // something's wrong...
            showLoadError();
            return;
        }

        // The adapter copies the category list, so filtering it never changes the definition's own
        // list.
        adapter = new ExpandableRegionsListAdapter(this.inflater, appConfig.getCurrentAppDefinition().regionCategoriesArray);
        listView.setAdapter(adapter);

        // Set up scope filter
        setupScopeFilter();

        // reset list of countries/regions
        adapter.setScope(getString(R.string.no_scope)); //initially on selection of none

    }

    /**
     * Rebuilt from the current definition each time, so the spinner choices always match the
     * adapter's categories.
     */
    private void setupScopeFilter() {

        // set up our filter list
        scopeFilterArray = new ArrayList<>();
        scopeFilterArray.add(getString(R.string.no_scope));

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        for (MINRegionCategory appCategory : appConfig.getCurrentAppDefinition().regionCategoriesArray) {
            scopeFilterArray.add(appCategory.regionCategoryName);
        }

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> scopeFilterAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, android.R.id.text1, scopeFilterArray);

        // Apply the adapter to the spinner
        scopeFilterSpinner.setAdapter(scopeFilterAdapter);

        // Configure listener to set scope
        scopeFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // create our new filter
                String newScopeFilter = scopeFilterArray.get(position);
                adapter.setScope(newScopeFilter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    private void uninstallRegion() {

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        // notifyDataSetChanged makes getChildView query isRegionInstalled again, which updates the
        // status label of the uninstalled row.
        appConfig.uninstallRegion(currentRegionInfo);
        adapter.notifyDataSetChanged();

    }

    private void expandAll() {
        // The group count is read once before the loop, and groups are expanded by index from 0 up
        // to count minus 1.
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            listView.expandGroup(i);
        }
    }

    protected void setCurrentRegionInfo(MINRegion appInfo) {

        // The comparison is by object identity, so the list is redrawn only when a different
        // region object is passed.
        if (currentRegionInfo != appInfo) {
            currentRegionInfo = appInfo;
            adapter.notifyDataSetChanged();
        }

    }

    private void showProgressDialog(final String message, final boolean cancelable, final boolean indeterminate, final int style) {

        // All dialog work is posted to the main activity's UI thread, so this can be called from
        // any thread.
        MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                progressDialog = new ProgressDialog(MINMainActivity.getSharedInstance());
                progressDialog.setMessage(message);
                progressDialog.setCancelable(cancelable);
                progressDialog.setIndeterminate(indeterminate);
                progressDialog.setProgressStyle(style);
                // Only the horizontal style gets a maximum of 100, which makes values passed to
                // updateProgressDialog percentages.
                if (style == ProgressDialog.STYLE_HORIZONTAL) {
                    progressDialog.setMax(100);
                }
                progressDialog.show();
            }
        });

    }

    private void updateProgressDialog(final int progress) {

        MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
            @Override public void run() {
                // Progress is ignored when no dialog exists or it has already closed.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.setProgress(progress);
                    }
                }
            }
        });

    }

    private void setProgressDialogTypeToIndeterminate(final boolean indeterminate) {

        MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
            @Override public void run() {
                // Unlike the other helpers, this applies even when the dialog is not showing.
                if (progressDialog != null) {
                    progressDialog.setIndeterminate(indeterminate);
                }
            }
        });

    }

    private void dismissProgressDialog() {

        MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog exists or it is already closed, so it can be called
                // for every finished download.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

    }

    // Table View Implementation
    //
    public class ExpandableRegionsListAdapter extends BaseExpandableListAdapter {

        /**
         * The unfiltered categories exactly as given; setScope and searchData always rebuild the
         * filtered list from this one.
         */
        private ArrayList<MINRegionCategory> originalRegionCategoriesArray = new ArrayList<>();
        /**
         * The list that the ExpandableListView shows; every group and child lookup below indexes
         * this list.
         */
        private ArrayList<MINRegionCategory> regionCategoriesArray = new ArrayList<>();
        public LayoutInflater inflater;
        /**
         * Starts empty; searchData treats an empty scope the same as the no-scope value.
         */
        private String currentScope = "";

        public ExpandableRegionsListAdapter(LayoutInflater _inflater, ArrayList<MINRegionCategory> _categories) {
            inflater = _inflater;
            regionCategoriesArray.addAll(_categories);
            originalRegionCategoriesArray.addAll(_categories);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return regionCategoriesArray.get(groupPosition).regionsArray.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            MINRegion region = (MINRegion) getChild(groupPosition, childPosition);

            // Rows are recycled, so the icon and all three labels are set on every call; the
            // status label is cleared explicitly so that a reused row does not keep an earlier
            // region's installed text.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.region_row_details, parent, false);
            }

            TextView regionNameLabel = (TextView) convertView.findViewById(R.id.regionNameLabel);
            TextView regionDescriptionLabel = (TextView) convertView.findViewById(R.id.regionDescriptionLabel);
            TextView regionStatusLabel = (TextView) convertView.findViewById(R.id.regionStatusLabel);

            //lets set the icon
            String imageURLString = region.regionIcon;
            ImageView regionImageView = (ImageView) convertView.findViewById(R.id.regionImageView);
            // The icon loads from the region's icon string, with the fragment's activity as the
            // loader context.
            Glide.with(MINRegionSelectionDialogFragment.this.getActivity()).load(imageURLString).into(regionImageView);

            MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

            //now lets set the text
            regionNameLabel.setText(region.regionName);
            regionDescriptionLabel.setText(region.regionDescription);
            if (appConfig.isRegionInstalled(region)) {
                regionStatusLabel.setText(R.string.app_installed);
            } else {
                regionStatusLabel.setText("");
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return regionCategoriesArray.get(groupPosition).regionsArray.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return regionCategoriesArray.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return regionCategoriesArray.size();
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // The group layout's root must be a CheckedTextView, because the view is cast to
                // one below.
                convertView = inflater.inflate(R.layout.app_row_group, null);
            }

            MINRegionCategory category = (MINRegionCategory) getGroup(groupPosition);
            ((CheckedTextView) convertView).setText(category.regionCategoryName);
            ((CheckedTextView) convertView).setChecked(isExpanded);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Clears the list, redraws and expands it, then rebuilds it from the original list and
         * redraws and expands again. The scope matches a category name ignoring case, so "west"
         * selects "West"; an unknown name leaves no groups.
         */
        public void setScope(String scope) {

            // if our scope changed, reset our data set
            currentScope = scope;

            regionCategoriesArray.clear();
            notifyDataSetChanged();
            expandAll();

            // The no-scope value is read from the string resource on each call and compared
            // ignoring case.
            if (currentScope.equalsIgnoreCase(getString(R.string.no_scope))) {
                // if they picked none as the scope, we will just add everything to the mix
                regionCategoriesArray.addAll(originalRegionCategoriesArray);
            } else {

                for (MINRegionCategory category : originalRegionCategoriesArray) {

                    ArrayList<MINRegion> regionInfoArray = category.regionsArray;
					ArrayList<MINRegion> newRegionInfoArray = new ArrayList<>();

                    if (category.regionCategoryName.equalsIgnoreCase(currentScope)) {

                        // The matched category is copied into a new object whose new list holds
                        // the same region objects, so the definition's category list is never
                        // changed.
                        MINRegionCategory copiedCategory = new MINRegionCategory();
                        copiedCategory.regionCategoryName = category.regionCategoryName;
                        copiedCategory.regionsArray = newRegionInfoArray;
                        regionCategoriesArray.add(copiedCategory);

                        for (MINRegion regionInfo : regionInfoArray) {
                            newRegionInfoArray.add(regionInfo);
                        }
		            }
		        }
            }

            notifyDataSetChanged();
            expandAll();

        }

        /**
         * Lowercases the query and keeps a region when its name, description or keywords contain
         * it, skipping any that are null or blank. Only the current scope's category is searched
         * unless the scope is empty or the no-scope value. Categories without a match are left
         * out, so "san" over "West" holding "San Diego" and "Portland" gives one "West" group with
         * only San Diego.
         */
        public void searchData(final String searchString) {


            String query = searchString.toLowerCase();

            regionCategoriesArray.clear();
            notifyDataSetChanged();
            expandAll();

            // An empty query hands over to setScope, which clears the list and rebuilds it for the
            // current scope.
            if (query.isEmpty()) {
                // an empty search falls back to the current scope
                setScope(currentScope);
            } else {

                for (MINRegionCategory category : originalRegionCategoriesArray) {

                    MINRegionCategory copiedCategory = null;

                    ArrayList<MINRegion> regionInfoArray = category.regionsArray;
					ArrayList<MINRegion> newRegionInfoArray = new ArrayList<>();

                    // The category is skipped only when a real scope is set and its name differs
                    // from this category, ignoring case.
                    if (!currentScope.isEmpty()) {
                        if (!currentScope.equalsIgnoreCase(getString(R.string.no_scope))){
                            if (!category.regionCategoryName.equalsIgnoreCase(currentScope)){
                                continue;
                            }
                        }
                    }

                    for (final MINRegion regionInfo : regionInfoArray) {

                        boolean bMatchFound = false;

                        // if we have no searchString, this item is a match... lets add it
                        if (query.length() == 0) {

                            bMatchFound = true;

                        } else {

                            // if we find a match in the name, description or keywords of the region..
                            if (! StringUtils.isNullOrBlank(regionInfo.regionName)) {
                                if (regionInfo.regionName.toLowerCase().contains(query)) {
                                    bMatchFound = true;
                                }
                            }

                            if (! StringUtils.isNullOrBlank(regionInfo.regionDescription)) {
                                if (regionInfo.regionDescription.toLowerCase().contains(query)) {
                                    bMatchFound = true;
                                }
                            }

                            if (! StringUtils.isNullOrBlank(regionInfo.keywords)) {
                                if (regionInfo.keywords.toLowerCase().contains(query)) {
                                    bMatchFound = true;
                                }
                            }
                        }

                        // if our search finds this region... lets include it
                        if (bMatchFound) {

                            // The category copy is created on the first match only, so no empty
                            // group is added.
                            if (copiedCategory == null) {
                                copiedCategory = new MINRegionCategory();
                                copiedCategory.regionCategoryName = category.regionCategoryName;
                                copiedCategory.regionsArray = new ArrayList<>();
                                regionCategoriesArray.add(copiedCategory);
                            }

                            copiedCategory.regionsArray.add(regionInfo);

                        }

                    }

                }

            }

            // Redraws and expands after the rebuild, so every matching group shows its regions
            // open.
            notifyDataSetChanged();
            expandAll();

        }

    }

}
