package com.BrinoRa;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ZalviLio.MINPageTypeGridFragment;
import com.dropbox.client2.DropboxAPI;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.StringUtils;
import com.model.MINAppConfiguration;
import com.modere.shifting_retail_usa.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;

/**
 * Floating activity that browses Dropbox from currentDropboxPath, showing folders and allowed file
 * types only. A tapped file goes to the grid fragment tagged with pageGUID. Listing and search go
 * through the Dropbox singleton, so they are refused while another Dropbox operation runs.
 */
public class DropboxBrowserActivity extends AppCompatActivity {

    private MenuItem searchItem;
    private boolean isSearchViewVisible;
    public MINPageTypeGridFragment gridFragment;
    private DropboxFileArrayAdapter adapter;
    /**
     * The adapter keeps this same list object. It is therefore cleared and refilled in place and
     * never reassigned.
     */
    private ArrayList<DropboxAPI.Entry> dropboxEntries = new ArrayList<>();
    /**
     * True from a search until the search view opens again or the next updateDirectoryListing.
     * Closing the search view reloads the folder unless a search is under way. The adapter uses
     * it to decide whether a blank or path-named folder row reads as exit search or as "..".
     */
    private boolean isSearchOperationActive;
    private ProgressBar progressBar;

    //the Dropbox path currently being browsed
    private String currentDropboxPath = "/";

    //will store allowed file types to load in Dropbox
    private ArrayList<String> allowedFileTypes = new ArrayList<>();

    private SearchView searchView;
    private String pageGUID; //the GUID of the currently-selected page (that we want to add packets to)
    private int targetAlbumIndex; //the index of the album within the current page that we want to add multimedia to
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Let's start showing the window as a popup (floating page mode)
        showAsPopup(this);

        // Must stay after showAsPopup. requestWindowFeature is only accepted before any content is
        // added.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_dropbox);

        //get the page GUID of the currently-selected page
        pageGUID = getIntent().getExtras().getString("PageGUID");

        //get the target album index of the album within the current page that we want to add multimedia to
        targetAlbumIndex = getIntent().getExtras().getInt("AlbumIndex");

        // Both intent extras read above are required: getExtras() is null when the intent carries
        // none. A missing AlbumIndex reads as 0.
        ListView listview = (ListView) findViewById(R.id.listView);

        //get the ProgressBar
        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        //Add the allowed file types
        addAllowedFileTypes();

        //Do an automatic initial directory listing
        updateDirectoryListing();

        //Create a directory listing adapter that we will use to load the Dropbox File list
        adapter = new DropboxFileArrayAdapter(this, dropboxEntries);
        // updateDirectoryListing has already started. Its callback calls
        // adapter.notifyDataSetChanged, so this order relies on the result arriving after adapter
        // is assigned just above.
        listview.setAdapter(adapter);

        //define what to do when you click on an object
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //get the entry we clicked on
                DropboxAPI.Entry entry = (DropboxAPI.Entry) parent.getItemAtPosition(position);

                //if it is a directory, then it's easy, just click in that directory
                if (entry.isDir) {
                    // The exit-search row also lands here. Its path is currentDropboxPath, so that
                    // folder reloads and search mode ends. The ".." row's path is the parent
                    // folder.
                    currentDropboxPath = entry.path;

                    //Update the file listing
                    updateDirectoryListing();
                }



                //If it's a file though, then return the selected file to the grid page (to generate a packet out of)
                else {
                    //Send the Dropbox file to the packet creator
                    MINPageTypeGridFragment gridFragment = (MINPageTypeGridFragment) MINMainActivity.getSharedInstance().getSupportFragmentManager().findFragmentByTag(pageGUID);
                    // The fragment is looked up by page GUID in the main activity. If it is not
                    // found, tapping a file does nothing.
                    if(gridFragment != null)
                        gridFragment.addDropboxFile(DropboxBrowserActivity.this, entry, targetAlbumIndex);

                }
            }
        });



        //Set up the toolbar
        setupToolbar();

    }

    /*
     * Add the toolbar to this activity
     * */
    private void setupToolbar()
    {
        //get a handle to this toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        //define it is the support action bar of this activity
        setSupportActionBar(toolbar);

        //this is to get a handle of the action bar and be able to change its properties
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            //let's enable the up (back) button
            actionBar.setDisplayHomeAsUpEnabled(true);

            //Hide the home icon and logo
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setIcon(null);

            actionBar.setBackgroundDrawable(new ColorDrawable(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().tbTopBackgroundColor));


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.dropbox_browser_menu, menu);

        // Retrieve the SearchView and plug it into SearchManager
        searchItem = menu.findItem(R.id.dropbox_search_file);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.dropbox_search_file).getActionView();
        // A submitted query is sent as an ACTION_SEARCH intent for this component, which comes
        // back through onNewIntent and handleIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false lets SearchView perform its default submit, which sends that
                // search intent.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Typing alone never searches; only a submitted query does.
                return false;
            }
        });

        //This listener tells us when user clicks on the search button
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                //tell ourselves that the search view is now visible
                isSearchViewVisible = true;
                isSearchOperationActive = false;

                //clear the entry list - we should not be displaying anything while we are searching
                dropboxEntries.clear();
                adapter.notifyDataSetChanged();

                // Returning true lets the search item expand.
                return true;
            }

            // doSearch also collapses the item, so this runs before search results arrive. It
            // clears the old folder listing, not the results. Closed without a search, the
            // folder is listed again.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                //tell ourselves that the search view is no longer visible
                isSearchViewVisible = false;

                //clear the entry list
                dropboxEntries.clear();
                adapter.notifyDataSetChanged();
                if (!isSearchOperationActive)
                    updateDirectoryListing();

                //Since we cleared the adapter list, we need to reset the title
                //to do that: we need to force the action bar to do that, we cannot do it normally
                //since the action bar believes that it already has it up. By setting the up button
                //to false, then back to true, we reset the title in the action bar. Otherwise it takes
                //the title from parent activity name
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted so the toggle runs after the collapse handling has finished.
                        ActionBar actionBar = getSupportActionBar();
                        actionBar.setDisplayHomeAsUpEnabled(false);

                        actionBar.setDisplayHomeAsUpEnabled(true);

                    }
                });


                return true;
            }
        });

        return true;
    }


    @Override
    public void onNewIntent(Intent intent) {


        // Replaces the stored intent so later getIntent calls see this search intent rather than
        // the launching one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {


        //this is the intent that specifies we are searching the Dropbox
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            //get the query term from the intent
            String query = intent.getStringExtra(SearchManager.QUERY);

            //actually perform the search
            doSearch(query);
        }
    }

    /**
     * Searches only while the search view is expanded, which is when a typed query can exist.
     */
    private void doSearch(String query) {

        //Show the progress bar that will indicate to the user that we are performing an asynchronous search
        progressBar.setVisibility(View.VISIBLE);

        //only perform search if the user already expanded the search view and therefore has started typing
        if(isSearchViewVisible == true && searchItem != null) { //although isSearchViewVisible wouldn't be on if the searchItem is null, I am adding the check just in case
            isSearchOperationActive = true; //this tells the adapter view to label the exit search entry on top

            //collapse the action view (dismiss the search view) when performing a search
            MenuItemCompat.collapseActionView(searchItem);

            // The collapse above has already cleared the list, and the results below refill it.
            Dropbox dropbox = Dropbox.getSharedInstance();
            // Searches under currentDropboxPath, not the root. On failure, including a rejection
            // because another Dropbox operation runs, the list is left as it is and the error shown.
            dropbox.search(MINApplication.getAppContext(), currentDropboxPath, query, new AsyncDropboxDirectoryListingResponse() {
                @Override
                public void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> directoryEntries, String errorString) {
                    if (success == true) {

                        //clear the list, it's time to add to it
                        dropboxEntries.clear();

                        //create an entry for the "exit search results" operation and place it on top of the list
                        DropboxAPI.Entry exitSearchEntry = new DropboxAPI.Entry();
                        // A folder row pointing at currentDropboxPath. Tapping it reloads that
                        // folder through the normal directory branch and so leaves search mode.
                        exitSearchEntry.isDir = true;
                        exitSearchEntry.path = currentDropboxPath;
                        exitSearchEntry.icon = "previous_directory";
                        dropboxEntries.add(exitSearchEntry);

                        //now add the actual results
                        for (int Idx = 0; Idx < directoryEntries.size(); Idx++) {
                            // Same filter as directory listing. getExtension returns the text
                            // after the last dot, without the dot, and contains is case-sensitive.
                            // "Report.PDF" gives "PDF", which passes only if the array holds
                            // exactly "PDF".
                            DropboxAPI.Entry entry = directoryEntries.get(Idx);

                            //only add entry if it is a directory OR it is a file that is supported
                            if (entry.isDir || allowedFileTypes.contains(FilenameUtils.getExtension(entry.fileName())))
                                dropboxEntries.add(entry);
                        }

                        //Update the list on the main UI thread
                        adapter.notifyDataSetChanged();

                        //we are done working with Dropbox, therefore the progress bar can disappear now
                        progressBar.setVisibility(View.GONE);

                        //Hide the progress bar
                        progressBar.setVisibility(View.GONE);
                    }
                    else
                        showFailure(errorString);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {

        //if the search view is on, we will press on it to turn it off
        if(isSearchViewVisible == true && searchItem != null){
            // Back closes the search view first, instead of leaving the activity.
            MenuItemCompat.collapseActionView(searchItem);

        }
        else{
            super.onBackPressed();
        }

    }

    @Override
    public Intent getSupportParentActivityIntent() {
        //this gets called when the up button is pressed
        finish();
        // Finishes this popup before the default up-navigation intent is returned.
        return super.getSupportParentActivityIntent();
    }

    @Override
    public void finish() {
        //this gets called when the acvititiy is removed (or when a new activity is loaded on top
        //of this one)
        super.finish();
    }


    //Define an adapter that helps loading up the Dropbox entries
    private class DropboxFileArrayAdapter extends ArrayAdapter<DropboxAPI.Entry> {
        private Context mContext;
        Resources res = MINApplication.getAppContext().getResources();

        ArrayList<DropboxAPI.Entry> dropboxEntries;


        public DropboxFileArrayAdapter(Context context, ArrayList<DropboxAPI.Entry> entries) {
            super(context, R.layout.dropbox_item_layout, entries);
            mContext = context;
            dropboxEntries = entries;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //Take that entry layout and turn it into a View object that is defined by the dropbox_item_layout layout  XML file
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.dropbox_item_layout, parent, false);


            //get a handle to the view elements (data card icon, title, and description)
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            TextView fileNameTextView = (TextView) rowView.findViewById(R.id.fileName);
            TextView fileDescriptionTextView = (TextView) rowView.findViewById(R.id.fileDescription);

            //get the caption
            DropboxAPI.Entry entry = dropboxEntries.get(position);

            String entryName = entry.fileName();
            String entryDescription;

            //if we are handling search results, and the title is empty or just the current directory, then we come to know
            //that this item is supposed to be an Exit Search Results down the list
            if (isSearchOperationActive) {
                // In search mode any row whose name is blank or whose path is currentDropboxPath shows
                // as the exit row. The test runs on every row, not only the first.
                if (entry.path.equals(currentDropboxPath) || StringUtils.isNullOrBlank(entryName))
                    entryName = getString(R.string.dropbox_exit_search);

            }

            //else if the name is blank (and this is a regular list item, not a search operation)
            else if (StringUtils.isNullOrBlank(entryName) && entry.isDir) {
                // Label for the unnamed parent-folder row built in updateDirectoryListing.
                entryName = "..";
            }

            //Define the description (which will include file size and modified date)
            if (entry.isDir)
                entryDescription = "";
            else {
                //Show file size and modified date
                DecimalFormat decimalFormatter = new DecimalFormat("#,###");
                // Grouped byte count: 1234567 becomes 1,234,567, with the grouping mark taken from
                // the default locale.
                String sizeHumanReadable = decimalFormatter.format(entry.bytes);

                //make a description text with file size and modified date
                entryDescription = sizeHumanReadable + ", " + getString(R.string.modified) + " " + entry.modified;
            }


            //Get the icon file
            Drawable drawable = getIcon(entry.icon);

            //Draw the icon
            imageView.setImageDrawable(drawable);

            //Display the title and the description
            fileNameTextView.setText(entryName);
            fileDescriptionTextView.setText(entryDescription);


            //Define the layout
            return rowView;
        }

        /*
            * Returns the icon with the specified resource name.
            * */
        private Drawable getIcon(String icon) {

            // Entry icon names, including previous_directory, are looked up as drawable names in
            // this package. getIdentifier returns 0 for an unknown name, hence the > 0 checks.
            Drawable drawable = null;

            //if there is no icon, then we will use a generic document icon
            if (StringUtils.isNullOrBlank(icon))
                icon = "page_white";


            //extract the icon using the name of the file
            int resourceID = res.getIdentifier(icon, "drawable", mContext.getPackageName());

            //if this file exists, then load it as the icon
            if (resourceID > 0)
                drawable = res.getDrawable(resourceID);

                //if we have a 'package' icon, then change it to 'package_dropbox' icon
                //(interestingly, package is the Dropbox icon for zip file)
            else {


                if (icon.equals("package")) {
                    int packageResourceID = res.getIdentifier("package_dropbox", "drawable", mContext.getPackageName());

                    //if this resource exists
                    if (packageResourceID > 0)
                        drawable = res.getDrawable(packageResourceID);
                }


            }

            //in case the drawable is still null, then the icon did not get loaded, therefore
            //show a generic document icon
            if (drawable == null) {
                // Final fallback covers both an unknown icon name and a missing package_dropbox
                // drawable.
                drawable = res.getDrawable(R.drawable.page_white);
            }

            return drawable;
        }
    }

    public interface OnImportDropboxFileListener {
        void onImportDropboxFile(DropboxAPI.Entry entry);
    }

    /**
     * Displays the activity as a floating popup window over a dimmed background.
     * */

    private void showAsPopup(Activity activity) {
        // Must run before content is set, which is why showAsPopup is called ahead of
        // super.onCreate.
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);

        //Dim whatever is behind the dialog (ie the main activity)
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 80f; //higher number means darker background
        activity.getWindow().setAttributes(params);

        // On a 1080 x 1920 screen: width 1080 - 100 = 980, capped to 850. Height 1920 - 200 =
        // 1720, which has no cap.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth(); //screen width
        int height = display.getHeight(); //screen height

        int widthOffsetInPixels = 100; //the amount of pixels to be subtracted from width when the activity is first forked
        int heightOffsetInPixels = 200; //the amount of pixels to be subtracted from height when the activity is first forked
        int maxWidthAllowed = 850;

        int newWidth;
        int newHeight;

        newWidth = width - widthOffsetInPixels;
        if (newWidth > maxWidthAllowed)
            newWidth = maxWidthAllowed;
        newHeight = height - heightOffsetInPixels;


        activity.getWindow().setLayout(newWidth, newHeight);
    }


    /*
     * Load the Allowed File types string array (the file extensions in it).
     * */
    private void addAllowedFileTypes() {
        String[] allowedFileTypesArray = getResources().getStringArray(R.array.allowed_file_types_dropbox);

        // Replaces the list rather than appending, so a second call adds no duplicates.
        allowedFileTypes = new ArrayList<String>(Arrays.asList(allowedFileTypesArray));
    }

    /*
     * Update the directory listing.
     * */
    private void updateDirectoryListing() {

        //Show the progress bar that will indicate to the user that we are performing an asynchronous search
        progressBar.setVisibility(View.VISIBLE);

        Dropbox dropbox = Dropbox.getSharedInstance();
        // Any folder load ends search mode, so the adapter stops treating rows as exit rows.
        isSearchOperationActive = false; //this tells the adapter view that this is not a search listing
        dropbox.getDirectoryListing(MINApplication.getAppContext(), currentDropboxPath, new AsyncDropboxDirectoryListingResponse() {
            @Override
            public void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> directoryEntries, String errorString) {
                // On failure, including a rejection because another Dropbox operation runs, the
                // current list stays on screen and the error is shown.
                if (success == true) {

                    //clear the list, it's time to add to it
                    dropboxEntries.clear();

                    // The root gets no parent row. Other folders get one, its path taken from the
                    // first entry, or from currentDropboxPath when the folder is empty.
                    DropboxAPI.Entry prevDirectoryEntry = null;

                    //Create a previous directory operation (if we are not located at the root directory)
                    if (!currentDropboxPath.equalsIgnoreCase("/")) {

                        //Create a prev-directory object (currently empty)
                        prevDirectoryEntry = new DropboxAPI.Entry();
                        prevDirectoryEntry.isDir = true;

                    }

                    for (int Idx = 0; Idx < directoryEntries.size(); Idx++) {
                        DropboxAPI.Entry entry = directoryEntries.get(Idx);

                        //if this is the very first entry and there is a previous folder, then add it on top
                        if (Idx == 0 && prevDirectoryEntry != null) {

                            //The previous directory will be the path stored in the first entry's parent path
                            //(but minus the slash at the end, and the container folder at the path)
                            String prevDir = entry.parentPath();
                            // Relies on parentPath ending in a slash and on the first entry
                            // sitting directly in currentDropboxPath. "/Docs/Work/" becomes
                            // "/Docs/Work", lastIndexOf gives 5, and the result is "/Docs/".
                            prevDir = prevDir.substring(0, prevDir.length() - 1); //removing last character
                            int lastIndex = prevDir.lastIndexOf("/");
                            prevDir = prevDir.substring(0, lastIndex + 1);

                            //store the previous directory path
                            prevDirectoryEntry.path = prevDir;
                            prevDirectoryEntry.icon = "previous_directory";

                            //now add the entry to the directory listing
                            dropboxEntries.add(prevDirectoryEntry);

                        }

                        //only add entry if it is a directory OR it is a file that is supported
                        if (entry.isDir || allowedFileTypes.contains(FilenameUtils.getExtension(entry.fileName())))
                            dropboxEntries.add(entry);
                    }

                    if (directoryEntries.isEmpty() && prevDirectoryEntry != null) {
                        String prevDir = currentDropboxPath.endsWith("/") ? currentDropboxPath.substring(0, currentDropboxPath.length() - 1) : currentDropboxPath;
                        prevDirectoryEntry.path = prevDir.substring(0, prevDir.lastIndexOf("/") + 1);
                        prevDirectoryEntry.icon = "previous_directory";
                        dropboxEntries.add(prevDirectoryEntry);
                    }

                    //Update the list on the main UI thread
                    adapter.notifyDataSetChanged();

                    //Hide the progress bar
                    progressBar.setVisibility(View.GONE);

                }
                else
                    showFailure(errorString);
            }
        });
    }

    /*
     * Hides the progress bar and shows why a listing or search failed.
     * */
    private void showFailure(String errorString) {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
    }


}
