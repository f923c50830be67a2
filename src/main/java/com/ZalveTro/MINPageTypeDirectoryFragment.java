/*
 * Shows a directory page as an expandable list of record categories, parsed from the page's config
 * file on the device and refreshed from a server copy. onCreateView builds the view and parses the
 * local file into a MINDirectory, and resetDirectory wires a new ExpandableAppsListAdapter and the
 * scope and template spinners to it. The adapter keeps a sorted master list of categories and a
 * visible list that setScope and searchData rebuild, with search text coming from an action-bar
 * SearchView. A Timer started in onResume and by the refresh item spawns a worker thread that
 * downloads the config to a temp file, parses it, copies it over the local file and calls
 * resetDirectory; onPause cancels the timer. Tapping a record passes the directory and record as
 * JSON strings to a form activity.
 */
package com.ZalveTro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Html;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.AdMob.MINAdMobManager;
import com.bumptech.glide.Glide;
import com.eltatia.common.AsyncFileDownloadResponse;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINDownloadFileAsyncTask;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.StringUtils;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.WeakHashMap;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * setRetainInstance in onCreate keeps this object across configuration changes, so fields such as
 * pageDefinition and directory survive while the view is rebuilt.
 */
public class MINPageTypeDirectoryFragment extends Fragment {

	/**
	 * Runtime simple class name, used as the log tag for JSON and IO errors.
	 */
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Passed to startActivityForResult when a record is opened, so a result from the form activity
	 * can be matched to this request.
	 */
	public static final int DIRECTORY_RECORD_REQUEST_CODE = 1;
    /**
     * Multiplied by 1000 in checkForDirectoryUpdate, so 300 gives a period of 300000 ms between
     * update checks.
     */
    private static final int DIRECTORYVIEW_TIMER_UPDATE_INTERVAL_IN_SECONDS = 300; // 5 minutes

    /**
     * Holds the last worker thread started by the timer task; each tick overwrites it with a new
     * thread.
     */
    Thread thread;
    /**
     * At most one timer is kept: checkForDirectoryUpdate cancels the previous one before creating
     * another, and onPause cancels and clears it.
     */
    Timer checkForUpdatedDirectoryTimer;

	private LayoutInflater layoutInflater;
    private MINDirectory directory;
	private MINPageDefinition pageDefinition;
	private View pageView;
	private ViewGroup viewContainer;
    /**
     * Replaced by every resetDirectory call and null until a config parses, which is why the
     * search callbacks check it for null.
     */
    private ExpandableAppsListAdapter adapter;
    private ExpandableListView listView;

	private Menu mMenu;

	private ProgressBar progressBar;

	private MenuItem progressBarMenuItem;

    private Spinner scopeFilterSpinner;
    /**
     * Holds the no-scope label plus every category name, sorted together case-insensitively, so
     * the label's position depends on its own text.
     */
    private ArrayList<String> scopeFilterArray;

    private Spinner templateSpinner;
    private ArrayList<String> templateArray;

    /**
     * True while a reload is running; setOptionMenuItems reads it to decide whether the progress
     * spinner stays shown.
     */
    private boolean bUpdatingDirectory;

    /**
     * Set true before a download starts and false in its callback, so timer ticks that arrive
     * during a download do not start a second one.
     */
    boolean bDirectoryUpdateCheckInProgress = false;


    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Because the instance is retained, pageDefinition stays set and onCreateView skips the
		// lookup when the view is recreated.
		setRetainInstance(true);

		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu callbacks are
		// not invoked.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Stored because initUI and the adapter created later in resetDirectory inflate with this
		// inflater.
		layoutInflater = inflater;
		viewContainer = container;

		// Must run before resetDirectory, which sets the adapter on listView and finds the
		// spinners inside pageView.
		initUI();

		// Only the first creation resolves the page definition; a retained instance already has
		// it.
		if(pageDefinition == null){

			if (getArguments().containsKey("item_id")) {

				// The item_id argument is a string holding an index into the current market's
				// pageArray; for example "3" selects pageArray.get(3).
				pageDefinition = MINAppConfiguration.getSharedInstance().getCurrentMarketDefinition().pageArray.get(Integer.valueOf(getArguments().getString("item_id")));
			}
            // A weak reference lets the page definition point back to this fragment without
            // keeping it alive.
            pageDefinition.weakFragment = new WeakReference<>(this);
		}


		// Local config path; the same file is rewritten by resetDirectory and setTemplate and
		// replaced by a successful download.
		String filePath = pageDefinition.getPageConfigFileURLOnDevice();


		try {
			// Throws JSONException when the file content is not a valid directory, in which case
			// resetDirectory below is skipped.
			directory = new MINDirectory(filePath);

            // Builds the adapter and spinners for the parsed directory and writes it back to the
            // same file.
            resetDirectory(directory);


		} catch (JSONException e) {

			// A config that is no directory leaves directory and adapter null until the next
			// download replaces it.
		}


        // initialize all customizable views
        initializeAllCustomizableViews();

		// report to Flurry page visit
		WeakHashMap<String, String> map = new WeakHashMap<String, String>();
		map.put("Page Name", pageDefinition.pageName);
		// Started as a timed event; onDetach ends it under the same "Page View - " plus page name,
		// so both names must stay identical.
		MINFlurryAgent.logEvent("Page View - " + pageDefinition.pageName, map, true);



        // load and display banner AD if applicable
        MINAdMobManager.getSharedInstance().loadBannerAd(pageDefinition);

		// Inflated without attaching, so the framework adds it to the container.
		return pageView;
	}

    // initialize our UI in this method
	private void initUI() {


		// remove all existing views
		viewContainer.removeAllViewsInLayout();

		// attachToRoot is false so the fragment framework, not this call, attaches the view to the
		// container.
		pageView = layoutInflater.inflate(R.layout.page_directory_fragment, viewContainer, false);
        listView = (ExpandableListView) pageView.findViewById(R.id.directory_listView);

        listView.setBackgroundColor(Color.WHITE);


		// Positions from the click refer to the adapter's visible list, so a filtered view maps
		// them to the filtered categories and records.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {

                // Reads the inner adapter's private visible list directly; group and child
                // positions index the current filter result, not the full directory.
                final MINDirectoryRecord record = adapter.recordCategoriesArray.get(groupPosition).recordsArray.get(childPosition);

                try {
                    // Both objects travel to the form activity as JSON strings because the intent
                    // carries them as string extras.
                    JSONObject jsonDirectory = directory.toDictionary();
                    JSONObject jsonRecord = record.toDictionary();


                    Intent directoryRecordIntent = new Intent(MINMainActivity.getSharedInstance(), MINDirectoryFormActivity.class);
                    directoryRecordIntent.putExtra("directory", jsonDirectory.toString());
                    directoryRecordIntent.putExtra("directory_record", jsonRecord.toString());
                    // Started from the fragment so the result is routed back to this fragment with
                    // DIRECTORY_RECORD_REQUEST_CODE.
                    startActivityForResult(directoryRecordIntent, DIRECTORY_RECORD_REQUEST_CODE);

                } catch (JSONException e) {
                    // A serialization failure only prints the stack trace and no form opens.
                    e.printStackTrace();
                }

				// Returning false reports the click as not consumed.
				return (false);
			}
		});

	}

    /**
     * Builds the scope spinner from the no-scope label and the directory's category names, sorted
     * ignoring case; for example "beta" and "Zeta" stay in that order, where a case-sensitive sort
     * would put "Zeta" first.
     */
    private void setupScopeFilter() {


        scopeFilterArray = new ArrayList<>();
        scopeFilterArray.add(getString(R.string.no_scope));

        for (Map.Entry<String, MINDirectoryRecordCategory> entry : directory.recordCategoriesDictionary.entrySet()) {

            MINDirectoryRecordCategory category = entry.getValue();
            scopeFilterArray.add(category.categoryName);
        }


        // sort the arraylist now
        Collections.sort(scopeFilterArray, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {

                return lhs.compareToIgnoreCase(rhs);
            }
        });



        // create adapter to supply the spinner with data
        ArrayAdapter<String> scopeFilterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, scopeFilterArray);
        // The ArrayAdapter wraps scopeFilterArray itself, so spinner positions match indexes into
        // that list.
        scopeFilterSpinner.setAdapter(scopeFilterAdapter);


        scopeFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The selected text becomes the adapter's scope; the adapter field is read at
                // selection time, so the current adapter is the one filtered.
                adapter.setScope(scopeFilterArray.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }


    /**
     * Fills the template spinner with template names, sorted ignoring case, and preselects the
     * directory's default template.
     */
    private void setupTemplates() {


        templateArray = new ArrayList<>();

        for (MINDisplayTextTemplate template : directory.templatesArray) {

            templateArray.add(template.templateName);
        }

        // sort the arraylist now
        Collections.sort(templateArray, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {

                return lhs.compareToIgnoreCase(rhs);
            }
        });


        // create the template adapter to hold the data
        ArrayAdapter<String> templateAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, templateArray);
        templateSpinner.setAdapter(templateAdapter);


        String templateName = directory.getTemplateNameFromGUID(directory.defaultTemplateGUID);
        // Finds the default template's index in the sorted list; for example names "Short" and
        // "Full" sort to "Full", "Short", so a default named "Short" gives position 1.
        int templatePosition = templateAdapter.getPosition( templateName );

        // When the spinner reports this initial selection, setTemplate receives the current
        // default GUID and returns without doing any work.
        templateSpinner.setSelection(templatePosition);



        templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String newTemplateName = templateArray.get(position);
                // The spinner only stores names, so the chosen name is mapped back to its GUID
                // through the directory.
                String templateGUID = directory.getTemplateGUIDByName(newTemplateName);
                setTemplate(templateGUID);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }

    /**
     * Makes the given template the directory's default, reformats its records, redraws the list
     * and saves the directory to the page's config file.
     */
    public void setTemplate(String templateGUID) {

        // exit with no code execution if a template with same name as currently selected template
        // is selected
        if (templateGUID.equalsIgnoreCase(directory.defaultTemplateGUID) ||
            StringUtils.isNullOrBlank( templateGUID ) ) {

            return;
        }


        // set new default template for this directory
        directory.defaultTemplateGUID = templateGUID;
        directory.resetRecordsWithNewTemplate();


        // notify listview to update itself
        adapter.notifyDataSetChanged();


        // save changes to directory on device
        try {
            // Persisting to the config file makes the chosen template the default the next time
            // the page loads.
            directory.writeToDevice(pageDefinition.getPageConfigFileURLOnDevice());
        } catch (JSONException e) {
            // Save errors are only logged; the in-memory change stays in effect.
            Log.d(TAG, e.toString());
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }


    }


	@Override
	public void onAttach(Activity activity) {

        super.onAttach(activity);
	}

	@Override
	public void onDetach() {

		super.onDetach();

		// report to Flurry page leave
		WeakHashMap<String, String> map = new WeakHashMap<String, String>();
		map.put("Page Name", pageDefinition.pageName);
		// Closes the timed event opened in onCreateView under the same name.
		MINFlurryAgent.endTimedEvent("Page View - " + pageDefinition.pageName, map);
	}

	@Override
	public void onResume() {

		// The action bar belongs to the shared main activity, which may be null-free here only if
		// it exists, hence the check below.
		ActionBar actionBar = MINMainActivity.getSharedInstance().getSupportActionBar();
		if (actionBar != null) {
			actionBar.show(); // show the action bar (for this fragment to use)
			// The display flags are ORed together to show the logo, home, up arrow and title at
			// once.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setTitle(pageDefinition.pageName);

		}

        // create new timer that will check to see if the directory has been updated on the server
        checkForDirectoryUpdate();


		super.onResume();
	}

	@Override
	public void onPause() {

        // get rid of any timers that are running
        if (checkForUpdatedDirectoryTimer != null) {

            // Stops further scheduled checks while the fragment is not visible; a worker thread
            // that has already started keeps running.
            checkForUpdatedDirectoryTimer.cancel();
            // Cleared so checkForDirectoryUpdate and the next onPause find no timer to cancel.
            checkForUpdatedDirectoryTimer = null;
        }

        super.onPause();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
    
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        
        // Stays null when no animation resource is given, so the framework's default transition is
        // used.
        Animation anim = null;
        if (nextAnim != 0) {
            
            // nextAnim is the animation resource id supplied by the fragment transaction.
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    
                    // Make sure to close the left side menu once the animation has stopped
                    if (MINMainActivity.getSharedInstance().drawerLayout.isDrawerOpen(Gravity.START))
                        MINMainActivity.getSharedInstance().drawerLayout.closeDrawer(MINMainActivity.getSharedInstance().recyclerView);
                    
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                    
                }
            });
            
        }
        
        return anim;
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Kept so onPrepareOptionsMenu and setOptionMenuItems can change items later.
		mMenu = menu;

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.directory_menu, menu);


        MenuItem item = menu.findItem(R.id.search_directory);
        // Created with the action bar's themed context so it matches the action bar styling;
        // getActivity must be a MINMainActivity for the cast.
        final SearchView searchView = new SearchView(((MINMainActivity) getActivity()).getSupportActionBar().getThemedContext());
        // Not iconified, so the text field shows in full as soon as the item expands.
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.requestFocusFromTouch();

        // With collapse-action-view, the item shows as an icon until tapped, then expands into the
        // SearchView.
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(item, searchView);
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search_directory), new MenuItemCompat.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // clear the search so that all records of the current scope are shown again
                if (adapter != null)
                    adapter.searchData("");


                // Passing false for submit means onQueryTextSubmit is not triggered by clearing.
                searchView.setQuery("",false);
                searchView.clearFocus();

                // Returning true lets the collapse proceed.
                return (true);
            }
            public boolean onMenuItemActionExpand(MenuItem item) {

                searchView.requestFocus();


                // Returning true lets the expansion proceed.
                return (true);
            }
        });


        // Both submit and every text change filter the list, so results update with each
        // keystroke.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                if (adapter != null)
                    adapter.searchData(query);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {


                if (adapter != null)
                    adapter.searchData(newText);
                return false;
            }
        });

        // set what happens when the focus on the search view changes
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    // Shows the soft keyboard when the search field gains focus, if the input
                    // service is available.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {

                        imm.showSoftInput(v, 0);
                    }
                }
            }
        });

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Uses mMenu saved in onCreateOptionsMenu rather than the argument, and expects the
		// progress item's action view to contain the spinner.
		progressBarMenuItem = mMenu.findItem(R.id.progress_item);
		progressBarMenuItem.setVisible(true);

		View view = MenuItemCompat.getActionView(progressBarMenuItem);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner);
		// The spinner stays shown until setOptionMenuItems hides it for an open drawer or
		// resetDirectory hides it after a load.
		progressBar.setVisibility(View.VISIBLE);

        setOptionMenuItems();

		super.onPrepareOptionsMenu(menu);
	}

    /**
     * With the drawer open, the progress spinner and the directory option group are hidden;
     * otherwise the group shows and the spinner shows only while bUpdatingDirectory is true.
     */
    private void setOptionMenuItems() {
        if (MINMainActivity.getSharedInstance().isDrawerOpen) {
            // progressBar is null until onPrepareOptionsMenu has run, so menu items are only
            // touched after that.
            if (progressBar != null) {
                progressBarMenuItem.setVisible(false);
                progressBar.setVisibility(View.INVISIBLE);
            }
            mMenu.setGroupVisible(R.id.option_group_directoryview, false);
        }
        else {

            if (progressBar != null && bUpdatingDirectory) {

                progressBarMenuItem.setVisible(true);
                progressBar.setVisibility(View.VISIBLE);
            }
            mMenu.setGroupVisible(R.id.option_group_directoryview, true);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		    case R.id.refresh_directory:
			    // A manual refresh restarts the timer, so a check runs after one second and the
			    // five-minute period counts from then.
			    checkForDirectoryUpdate();
                break;
		}
		return super.onOptionsItemSelected(item);
	}

    private void initializeAllCustomizableViews() {


        // get access to shared instance
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();


        if (appConfig.getCurrentStyleTemplate() != null) {





        }

    }

    /**
     * Replaces any running timer with a new one whose task starts a worker thread per tick to
     * check the server for an updated directory.
     */
    private void checkForDirectoryUpdate() {


        // a refresh from the menu replaces the running timer, so onPause still cancels the only one
        if (checkForUpdatedDirectoryTimer != null) {

            checkForUpdatedDirectoryTimer.cancel();
        }

        // create a timer that will check for directory update periodically
        checkForUpdatedDirectoryTimer = new Timer();

        // TimerTask.run executes on the Timer's own thread; each tick hands the work to a newly
        // started thread.
        TimerTask taskPerformer = new TimerTask() {
            public void run() {


                thread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Skips the tick while a previous download has not reported back.
                        if (!bDirectoryUpdateCheckInProgress) {

                            updateDirectoryFromLibrary();
                        }
                    }
                });



                thread.start();

            }
        };


        // every DIRECTORYVIEW_TIMER_UPDATE_INTERVAL_IN_SECONDS seconds, we'll check to see if there is an updated directory
        // on the server that we should load for display on device
        checkForUpdatedDirectoryTimer.scheduleAtFixedRate( taskPerformer, 1000, 1000 * DIRECTORYVIEW_TIMER_UPDATE_INTERVAL_IN_SECONDS);
    }


    /**
     * Runs on a worker thread; all view changes are posted to the UI thread through runOnUiThread.
     */
    private void updateDirectoryFromLibrary() {

        bUpdatingDirectory = true;

        // Without network nothing is downloaded and the progress spinner is not shown.
        if (MINAppConfiguration.getSharedInstance().isNetworkReachable()) {


            // Views may only be changed on the UI thread, so the spinner is shown through the
            // activity.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (progressBar != null) {

                        progressBarMenuItem.setVisible(true);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });


            // get access to app configuration
            final MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();


            // set flag as being in progress
            bDirectoryUpdateCheckInProgress = true;

            String fileOnServer = pageDefinition.getPageConfigFileURLOnServer();
            // The file is downloaded into the region temp directory first. Only after a successful
            // download that reads as a directory is it copied over the page's real config file, so
            // a failed or malformed download leaves the file already on the device in place.
            String fileOnDevice = FilenameUtils.concat(appConfig.currentRegionTempDirectoryOnDevice, pageDefinition.pageConfigFileName);

            // create unique id for download task so we can identify it when we get a callback
            final java.util.UUID downloadJobGUID = java.util.UUID.randomUUID();


            // download the directory JSON file into the temp directory
            MINDownloadFileAsyncTask downloadDirectoryJSONFileAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), downloadJobGUID, fileOnServer, fileOnDevice, new AsyncFileDownloadResponse() {

                @Override
                public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {
                    // empty override to quiet unnecessary progress calls
                }

                @Override
                public void fileDownloadFinished(java.util.UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {


                    // If the fragment is no longer attached, views and getString are not touched;
                    // getString would throw on a detached fragment.
                    if (isAdded()) {

                        if (bDownloadedSuccessfully) {

                            String realFileLocation = pageDefinition.getPageConfigFileURLOnDevice();
                            File fileAtTargetLocation = new File(realFileLocation);

                            try {

                                // Parsing comes first: invalid JSON throws before the delete and
                                // copy, so the existing local file is kept.
                                MINDirectory tempDirectory = new MINDirectory(fileOnDevice);
                                // The old file is removed before the temp file is copied to the
                                // same path.
                                fileAtTargetLocation.delete();

                                LoadData.CopyFileToFile(new File(fileOnDevice), fileAtTargetLocation);


                                // set default template GUID to current selection (as that may have been changed by user at edit time)
                                if (directory != null) {
                                    // Carries the currently chosen template into the new
                                    // directory.
                                    tempDirectory.defaultTemplateGUID = directory.defaultTemplateGUID;
                                    // Reformats the new directory's records under the carried-over
                                    // template before they are shown.
                                    tempDirectory.resetRecordsWithNewTemplate();
                                }


                                // reset the directory with the update
                                resetDirectory(tempDirectory);



                            } catch (JSONException e) {

                                // A parse failure is only logged; the temp file is still deleted
                                // below.
                                Log.d(TAG, e.toString());
                            }

                            // release file
                            File tempFile = new File(fileOnDevice);
                            // The temp file is removed whether or not it parsed.
                            tempFile.delete();


                            // reset scope to no scope
                            if (adapter != null) {

                                // The new adapter's scope is null after construction, and
                                // searchData reads it, so setting it here back to the no-scope
                                // label also makes search usable.
                                adapter.setScope( getString(R.string.no_scope) );
                            }
                        }
                    }

                    // Cleared on every callback, including failed downloads and a detached
                    // fragment, so the next tick can try again.
                    bDirectoryUpdateCheckInProgress = false;
                }
            });
            // Starts the download asynchronously; the worker thread returns without waiting.
            downloadDirectoryJSONFileAsyncTask.execute();
        }

    }

    /**
     * Expands every group from 0 to count - 1, so all categories appear open after each change to
     * the visible list.
     */
    private void expandAll(ExpandableListView listView, ExpandableAppsListAdapter adapter) {


        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {

            listView.expandGroup(i);
        }
    }

    /**
     * Inner, non-static adapter: it reads the fragment's directory, listView and getString, so it
     * only works while tied to this fragment.
     */
    public class ExpandableAppsListAdapter extends BaseExpandableListAdapter {

        public LayoutInflater inflater;
        /**
         * All categories, sorted by name; built once in the constructor and used as the source for
         * every scope or search rebuild.
         */
        private List<MINDirectoryRecordCategory> originalRecordCategoriesArray;
        /**
         * What the list shows; setScope and searchData refill it with master categories or
         * filtered copies that hold the same record objects.
         */
        private List<MINDirectoryRecordCategory> recordCategoriesArray;
        /**
         * Null until setScope is first called; searchData reads it.
         */
        private String currentScope;


        public ExpandableAppsListAdapter(LayoutInflater _inflater, Map<String, MINDirectoryRecordCategory> _categories) {

            inflater = _inflater;
            originalRecordCategoriesArray = new ArrayList<>();
            recordCategoriesArray = new ArrayList<>();


            // Only the map's values are used; keys play no part in ordering.
            for (Map.Entry<String, MINDirectoryRecordCategory> entry : _categories.entrySet()) {

                String key = entry.getKey();
                MINDirectoryRecordCategory category = entry.getValue();

                originalRecordCategoriesArray.add(category);
            }


            // sort the arraylist now
            Collections.sort(originalRecordCategoriesArray, new Comparator<MINDirectoryRecordCategory>() {

                @Override
                public int compare(MINDirectoryRecordCategory lhs, MINDirectoryRecordCategory rhs) {

                    // This sort is case-sensitive, unlike the spinner's: "beta" and "Zeta" are
                    // ordered "Zeta", "beta" here.
                    return lhs.categoryName.compareTo(rhs.categoryName);
                }
            });


            // for each category, SORT its records based upon the sortGuid specified for that directory's
            // default template
            MINDisplayTextTemplate template = directory.getTemplate(directory.defaultTemplateGUID);
            final String fieldGUIDUsedForSort = template.fieldGUIDUsedForSort;
            for (MINDirectoryRecordCategory category : originalRecordCategoriesArray) {

                // sort by value of field specified in template as sort based key
                Collections.sort(category.recordsArray, new Comparator<MINDirectoryRecord>() {

                    @Override
                    public int compare(MINDirectoryRecord lhs, MINDirectoryRecord rhs) {

                        String lhsValue = lhs.getFieldValue(fieldGUIDUsedForSort);
                        String rhsValue = rhs.getFieldValue(fieldGUIDUsedForSort);

                        // A case-sensitive string comparison of the sort field's values; for
                        // example "Zane" sorts before "adams".
                        return lhsValue.compareTo(rhsValue);
                    }
                });
            }

            recordCategoriesArray.addAll(originalRecordCategoriesArray);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {


            return (recordCategoriesArray.get(groupPosition).recordsArray.get(childPosition));
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {


            // Every child reports id 0; hasStableIds returns false to match.
            return (0); // not implemented
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


            // Reuses a recycled row when the list offers one and inflates a new row only
            // otherwise.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.record_row_details, parent, false);
            }


            MINDirectoryRecord record = recordCategoriesArray.get(groupPosition).recordsArray.get(childPosition);

            TextView recordTextLabel = (TextView) convertView.findViewById(R.id.recordTextLabel);
            ImageView recordImageView = (ImageView) convertView.findViewById(R.id.recordImageView);

            // get icon image from server and display on screen
            String imageURLString = record.thumbnailURL;
            // Glide loads the record's thumbnail URL into the row's image view, with the request
            // tied to the activity's lifecycle.
            Glide.with(MINPageTypeDirectoryFragment.this.getActivity()).load(imageURLString).into(recordImageView);



            // The record's converted display text is treated as HTML; block tags can leave leading
            // or trailing line breaks, which trim removes.
            CharSequence trimmed = Html.fromHtml(record.convertedDisplayText);
            trimmed = trim(trimmed, 0, trimmed.length());

            recordTextLabel.setText(trimmed);

            return (convertView);
        }

        /**
         * Advances start past leading whitespace and moves end back past trailing whitespace; for
         * " \nAnn\n\n" (length 7) start becomes 2 and end 5, giving "Ann", and all-whitespace
         * input gives an empty sequence.
         */
        public CharSequence trim (CharSequence s, int start, int end) {
            while (start < end && Character.isWhitespace(s.charAt(start))) start++;

            while (end > start && Character.isWhitespace(s.charAt(end - 1))) end--;

            // subSequence on the HTML result keeps its styling spans within the kept range.
            return s.subSequence(start, end);
        }

        @Override
        public int getChildrenCount(int groupPosition) {


            return (recordCategoriesArray.get(groupPosition).recordsArray.size());
        }

        @Override
        public Object getGroup(int groupPosition) {


            return (recordCategoriesArray.get(groupPosition));
        }

        @Override
        public int getGroupCount() {


            return (recordCategoriesArray.size());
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


            // Every group reports id 0.
            return (0); // not implemented
        }

        /**
         * The row layout's root is a CheckedTextView; its checked state mirrors whether the group
         * is expanded.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {


            if (convertView == null) {

                // Inflated without a parent, unlike child rows.
                convertView = inflater.inflate(R.layout.record_category_row, null);
            }


            MINDirectoryRecordCategory category = (MINDirectoryRecordCategory) getGroup(groupPosition);

            ((CheckedTextView) convertView).setText(category.categoryName);
            ((CheckedTextView) convertView).setChecked(isExpanded);

            return (convertView);
        }

        @Override
        public boolean hasStableIds() {
            // not implemented

            return (false);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            // Children must be selectable for ExpandableListView to deliver onChildClick to the
            // fragment's listener.
            return (true);
        }

        public String getScope() {

            return (currentScope);
        }

        /**
         * Rebuilds the visible list for a scope: the no-scope label restores all categories, and
         * any other value keeps only the category whose name matches it ignoring case.
         */
        public void setScope(String scope) {

            currentScope = scope;


            // clear adapter's array of records in preparation of scope change
            recordCategoriesArray.clear();
            notifyDataSetChanged();
            expandAll(listView, this);


            // filter by scope
            if (currentScope.equalsIgnoreCase( getString( R.string.no_scope ))) {

                recordCategoriesArray.addAll(originalRecordCategoriesArray);
            }
            else {
                // For example, scope "Sales" matches a category named "sales"; the copy gets a new
                // list of the same records, so the master list is not changed.
                for (MINDirectoryRecordCategory category : originalRecordCategoriesArray) {

                    List<MINDirectoryRecord> recordsArray = category.recordsArray;
                    List<MINDirectoryRecord> newRecordsArray = new ArrayList<MINDirectoryRecord>();


                    // match scope categoryName value to category.categoryName
                    if (category.categoryName.equalsIgnoreCase(currentScope)) {


                        // create copy of this category and add it to the array
                        MINDirectoryRecordCategory copiedCategory = new MINDirectoryRecordCategory();
                        copiedCategory.categoryName = category.categoryName;
                        copiedCategory.recordsArray = newRecordsArray;

                        recordCategoriesArray.add(copiedCategory);


                        for (MINDirectoryRecord record : recordsArray) {


                            newRecordsArray.add(record);
                        }
                    }
                }
            }

            notifyDataSetChanged();
            expandAll(listView, this);
        }

        /**
         * Filters records by a case-insensitive substring match on field values, limited to the
         * current scope; an empty query falls back to setScope.
         */
        public void searchData(String searchText) {

            // Lowercased once here; each field value is lowercased too, so matching ignores case.
            String searchString = searchText.toLowerCase();

            // clear adapter's array of records in preparation of the search
            recordCategoriesArray.clear();
            notifyDataSetChanged();
            expandAll(listView, this);

            if (searchString.isEmpty()) {

                // Restores every record of the current scope, so clearing the search undoes only
                // the text filter.
                setScope(currentScope);
            }
            else {


                for (MINDirectoryRecordCategory category : originalRecordCategoriesArray) {

                    MINDirectoryRecordCategory copiedCategory = null;
                    List<MINDirectoryRecord> recordsArray = category.recordsArray;
                    List<MINDirectoryRecord> newRecordsArray = new ArrayList<>();


                    // match scope with categoryName
                    if (currentScope.isEmpty() ||
                        currentScope.equalsIgnoreCase( getString( R.string.no_scope)) ||
                        category.categoryName.equalsIgnoreCase(currentScope)) {


                        // Each record is checked field by field until one matches.
                        for (MINDirectoryRecord record : recordsArray) {

                            boolean bMatchFound = false;
                            for (Map.Entry<String, MINDirectoryRecordField> recordFieldEntry : record.recordFieldsDictionary.entrySet()) {

                                String key = recordFieldEntry.getKey();
                                MINDirectoryRecordField recordField = recordFieldEntry.getValue();


                                // check if fieldValue satisfies search string
                                if (recordField.fieldValue.toLowerCase().contains(searchString)) {

                                    bMatchFound = true;
                                }
                                else {


                                    if (recordField.fieldValuesArray != null &&
                                        recordField.fieldValuesArray.size() > 0) {

                                        for (String fieldValue : recordField.fieldValuesArray) {

                                            if (fieldValue.toLowerCase().contains(searchString)) {

                                                bMatchFound = true;
                                                break;
                                            }
                                        }
                                    }
                                }


                                // Stops scanning fields once a match is found, so each record is
                                // added at most once.
                                if (bMatchFound) {

                                    break;
                                }
                            }



                            // if match is found, add the record to the filtered copy of its category
                            if (bMatchFound) {


                                newRecordsArray.add(record);

                                // The category copy is created only on its first match, so
                                // categories with no matches are left out; later matches land in
                                // the same newRecordsArray it holds.
                                if (copiedCategory == null) {


                                    // create copy of this category and add it to the array
                                    copiedCategory = new MINDirectoryRecordCategory();
                                    copiedCategory.categoryName = category.categoryName;
                                    copiedCategory.recordsArray = newRecordsArray;


                                    // add to adapter array
                                    recordCategoriesArray.add(copiedCategory);
                                }
                            }
                        }
                    }

                }
            }


            notifyDataSetChanged();
            expandAll(listView, this);

        }
    }

    /**
     * Installs a directory: stores it, builds a new adapter, expands all groups, rebuilds both
     * spinners, writes the directory to the config file and hides the progress spinner.
     */
    public void resetDirectory(MINDirectory targetDirectory) {

        bUpdatingDirectory = true;

        if (targetDirectory != null) {

            // The spinners and the adapter's sort read the field, so it holds the new directory first.
            directory = targetDirectory;

            // create custom expandable listview
            adapter = new ExpandableAppsListAdapter(layoutInflater, targetDirectory.recordCategoriesDictionary);
            // Attaching the adapter makes the list draw the sorted master categories.
            listView.setAdapter(adapter);

            // expand all lists by default
            expandAll(listView, adapter);


            // The spinners are looked up again and rebuilt for the new directory's categories and
            // templates.
            scopeFilterSpinner =  (Spinner) pageView.findViewById(R.id.scopeSpinner);
            setupScopeFilter();


            templateSpinner =  (Spinner) pageView.findViewById(R.id.templateSpinner);
            setupTemplates();


            try {

                // Writes the directory back to the page's config file, including the record order
                // from the adapter's in-place sort and the chosen template.
                targetDirectory.writeToDevice(pageDefinition.getPageConfigFileURLOnDevice());
            } catch (JSONException e) {

                // A write failure is only printed; the new adapter stays in use.
                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        // Hides the spinner on the UI thread, even when no directory was given.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                if (progressBar != null) {

                    progressBarMenuItem.setVisible(false);
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });


        // Cleared last, so setOptionMenuItems stops showing the spinner after this reload.
        bUpdatingDirectory = false;
    }

}
