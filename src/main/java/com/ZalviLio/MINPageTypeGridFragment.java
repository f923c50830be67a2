/*
 * Shows one page's albums and items in a grid with album headers, backed by the MINVolume that the
 * page definition holds, and lets the user open, download, share, delete, import and create items.
 * A tap either queues the item's file on the shared download queue or, once the file is
 * downloaded, opens a viewer chosen by item type; the menu's edit action switches currentMode and
 * installs listeners that toggle selection for sharing and deleting. Download events arrive on the
 * event bus, are matched to this fragment by job GUIDs, and update the visible cells and the saved
 * volume. While the fragment is resumed, a timer checks the server for changed content and merges
 * it into the volume, and items linked to Dropbox are refreshed one at a time. Results from the
 * whiteboard, camera, import and viewer activities add or reload items, and depend on currentFile,
 * currentThumbnail, photoUri and currentAlbumIndex having been set before the launch.
 */
package com.ZalviLio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.AdMob.MINAdMobManager;
import com.GalleRen.MINImageViewerActivity;
import com.BrinoRa.AsyncDropboxDirectoryListingResponse;
import com.BrinoRa.AsyncDropboxFileDownloadResponse;
import com.BrinoRa.Dropbox;
import com.BrinoRa.DropboxMetadata;
import com.AlviRia.MINPageTypeHTMLFragment;
import com.JalveDor.MINPageTypeMappingFragment;
import com.dropbox.client2.DropboxAPI;
import com.eltatia.common.EventFileDownloadFinished;
import com.eltatia.common.EventFileDownloadProgress;
import com.eltatia.common.EventFileDownloadStarted;
import com.eltatia.common.GridViewState;
import com.eltatia.common.IUpdateItem;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINCheckForItemUpdateThread;
import com.eltatia.common.MINDownloadFileJob;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINGridViewDownloadJobQueue;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.MINWebViewActivity;
import com.eltatia.common.MINWhiteboardActivity;
import com.eltatia.common.PlayVideoActivity;
import com.eltatia.common.StringUtils;
import com.eltatia.common.Utils;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;
import com.mupdf.MuPDFActivity;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Description: This is the main fragment class for the MINPageTypeGridFragment page type.
 * 
 * <p>
 * Supporting classes:
 * <ul>
 * <li><b>MINAlbum</b>: Contains an array of MINAlbumItem objects.</li>
 * <li><b>MINAlbumItem</b>: Reference to a downloadable file that can contain any type of content including documents, photos, videos, audio or a Whiteboard object.</li>
 * <li><b>MINAlbumItemDialogFragment</b>: Handles the viewing and editing of the meta-data for a MINAlbumItem object.</li>
 * </ul>
 */
public class MINPageTypeGridFragment extends Fragment implements IUpdateItem {

   // request codes
   static public final int WHITEBOARD_REQUEST_CODE = 11;
   /**
    * Request codes given to startActivityForResult and matched again in onActivityResult. The
    * whiteboard, video, photo, album, photo-import, video-import and photo-viewer codes have
    * branches there. Results under the PDF viewer and web view codes reach none of those branches,
    * so they change nothing here.
    */
   static public final int VIDEO_REQUEST_CODE = 12;
   static public final int PHOTO_REQUEST_CODE = 13;
   static public final int ALBUM_REQUEST_CODE = 14;
   static public final int IMPORT_PHOTO_REQUEST_CODE = 15;
   static public final int IMPORT_VIDEO_REQUEST_CODE = 16;
   static public final int PHOTO_VIEWER_REQUEST_CODE = 17;
   static public final int PDF_VIEWER_REQUEST_CODE = 18;
   static public final int DROPBOX_BROWSE_CODE = 19;
   static public final int WEBVIEW_REQUEST_CODE = 20;

   // running modes
   static public final int MODE_STANDARD = 0;
   /**
    * currentMode selects the listeners that setGridViewListeners installs. In MODE_STANDARD a tap
    * opens or downloads an item and a long press starts a drag. In MODE_EDIT_SINGLE_ITEM taps and
    * long presses do nothing. In MODE_EDIT_MULTIPLE_ITEMS a tap toggles selection and a long press
    * opens the details dialog. Changing the field has no effect until the listeners are installed
    * again.
    */
   static public final int MODE_EDIT_SINGLE_ITEM = 1;
   static public final int MODE_EDIT_MULTIPLE_ITEMS = 2;

   // globals
   private final String TAG = this.getClass().getSimpleName();
   /**
    * The page's albums and items. initializeGridView takes it from pageDefinition. The photo
    * viewer result and refreshItem replace it with a volume parsed again from the page's config
    * file and store that back on pageDefinition. Each change made here is followed by
    * writeToDevice, and reloadView points the adapter at whatever object this field holds.
    */
   private MINVolume currentVolume = null;
   /**
    * Destination of the whiteboard, camera and video results: onActivityResult copies the returned
    * file over currentFile and writes the new thumbnail to currentThumbnail. Both come from the
    * last item tapped in standard mode, or from the CurrentPath and CurrentThumbPath extras passed
    * to LaunchIntent.
    */
   private File currentFile = null;
   private File currentThumbnail = null;
   /**
    * Content URI of a camera photo, set only through the PhotoUri extra of LaunchIntent. The photo
    * result turns it into a file path with getPath before copying.
    */
   private Uri photoUri = null;
   public MINAlbum currentAlbum;
   public MINAlbumItem currentAlbumItem;
   /**
    * Index into currentVolume.albumsArray of the album that receives the item added by a
    * whiteboard, photo, video or import result. It starts at -1 and is set by a standard-mode tap
    * or by the AlbumIndex extra of LaunchIntent, so one of those has to happen before such a
    * result arrives.
    */
   private int currentAlbumIndex = -1;
   public Context mContext;
   /**
    * Non-null while the multi-item edit action mode is showing. The delete, share-target and
    * details paths each set standard mode, clear the selection, finish the mode and then set this
    * field to null, in that order.
    */
   public ActionMode mActionMode;
   public StickyGridHeadersGridView gridView;
   public MINPageDefinition pageDefinition;
   /**
    * An update-check thread sets this before it starts and clears it in its finally block. A timer
    * tick that arrives while a check or merge is still running therefore skips its turn instead of
    * starting a second one.
    */
   private boolean bUpdateInProgress;
   public int currentMode;

   // download related fields
   private static final Object downloadSyncObject = new Object();
   /**
    * Job GUIDs queued by this fragment and not yet finished. Download events go to every
    * subscriber, so each handler first checks this set and ignores jobs queued by anyone else.
    */
   private Set<UUID> downloadJobGUIDSet = new HashSet<UUID>();
   /**
    * Number of this fragment's jobs still waiting for a finish or failure event: incremented when
    * a job is queued and decremented once per job. Edit mode is refused while it is above zero,
    * and the update check neither starts nor merges until it is zero. It is volatile because the
    * update threads read it without the lock.
    */
   private volatile int jobQueueCounter;

   // threading
   private int corePoolSize = 1;
   /**
    * One core thread, so runs of MINCheckForItemUpdateThread execute one at a time, in the order
    * they are scheduled.
    */
   private ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(corePoolSize);
   /**
    * A single fair permit that makes Dropbox refreshes run one after another. Each refresh thread
    * takes it before listing its item, and the permit is given back only when that item's refresh
    * has ended, so waiting threads proceed one by one in arrival order.
    */
   private final Semaphore dropboxUpdateSemaphore = new Semaphore(1, true);

   // constants
   private static final int GRIDVIEW_TIMER_UPDATE_INTERVAL_IN_SECONDS = 60;

   // fields
   public LayoutInflater mLayoutInflater;
   public ViewGroup mViewGroup;
   /**
    * Set in onCreate to the most recently created instance. getSharedInstance hands it to other
    * classes, and it is not cleared when the fragment is destroyed.
    */
   private static MINPageTypeGridFragment sharedInstance = null;
   /**
    * Created on each resume by checkForItemUpdates, then cancelled and nulled in onPause, so
    * periodic checks run only while the fragment is resumed.
    */
   Timer checkForItemUpdatesTimer;
   /**
    * Loop condition of the drag auto-scroll thread. A drop, drag end, drag exit or a move back
    * into the middle band sets it false, and the thread stops after its current sleep.
    */
   boolean isDragging;
   /**
    * Scroll offset tracked by the auto-scroll threads. It starts at the grid's scroll Y plus or
    * minus 5 and moves by 5 on each 100 ms step, while the grid itself is moved with scrollListBy.
    */
   float scrollTo;
   /**
    * Share provider of the multi-item edit menu, created in onCreateActionMode. The multi-select
    * tap listener gives it a new intent after each selection change.
    */
   public ShareActionProvider mShareActionProvider;
   /**
    * Most recently started background thread. Each update-check tick and each edge-scroll drag
    * assign it, and the drag listener interrupts whatever thread it holds before starting a new
    * scroll.
    */
   Thread thread;

   // ***********************************************************************************************
   // region - Resources

   /**
    * Static intent resource keys.
    */
   public final static String EXTRA_PDF_PATH_ON_DEVICE = "EXTRA_PDF_PATH_ON_DEVICE";
   /**
    * Bundle keys for the PDF viewer. launchPDFViewer writes the same strings as literals, so a
    * change to one spelling has to be made in both places.
    */
   public final static String EXTRA_PDF_PATH_ON_SERVER = "EXTRA_PDF_PATH_ON_SERVER";
   public final static String EXTRA_PDF_NAME = "EXTRA_PDF_NAME";

   // endregion - Resources
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - Fragment lifecycle

   /**
    * <p>
    * Called when the Fragment is created; place for one-time initialization.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Retaining the instance keeps currentVolume, the selection fields and the queued job GUIDs
      // across configuration changes instead of rebuilding them. The menu flag makes
      // onCreateOptionsMenu and onPrepareOptionsMenu run for this fragment.
      super.onCreate(savedInstanceState);
      setRetainInstance(true);
      setHasOptionsMenu(true);
      MINPageTypeGridFragment.sharedInstance = this;
   }

   /**
    * <p>
    * Called when the Fragment visible UI is created.  Instantiates and returns the view hierarchy that will be attached to the rootView object.
    * 
    * @param inflater
    *           LayoutInflater used for inflating the layout.
    * @param container
    *           Top-level parent ViewGroup container for the layout.
    * @return gridview Top-level view containing the client UI for the Grid Fragment.  This root view is attached to the parent container.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      // The layout's root is the grid itself, so the inflated view is cast directly and returned
      // as the fragment's view. Later methods look the same grid up again through getView() and
      // the id linearLayoutGridView.
      gridView = (StickyGridHeadersGridView) inflater.inflate(R.layout.page_gridview_fragment, container, false);

      // make sure page definition exists - set fragment reference
      if ((this.pageDefinition == null) && (this.getArguments().containsKey("item_id"))
            && (MINAppConfiguration.getSharedInstance().getCurrentMarketDefinition().pageArray != null)) {

         // get the current page definition
         int pageID = Integer.valueOf(this.getArguments().getString("item_id"));
         // The item_id argument is a string holding an index into the market's pageArray; for
         // example, "3" selects pageArray.get(3). The lookup runs only when no definition was
         // assigned before the view is created. The page keeps only a weak reference back to this
         // fragment, which does not keep the fragment from being collected.
         this.pageDefinition = MINAppConfiguration.getSharedInstance().getCurrentMarketDefinition().pageArray
               .get(pageID);
         this.pageDefinition.weakFragment = new WeakReference<Fragment>(this);
      }

      // initialize the grid view
      this.initializeGridView(inflater, container);

      // log the page view
      WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
      // The page view is logged as a timed analytics event named after the page. onDetach ends the
      // event using the same name, so the two strings have to stay identical.
      parameters.put("Page Name", pageDefinition.pageName);
      MINFlurryAgent.logEvent("Page View - " + pageDefinition.pageName, parameters, true);

      // load the banner ad
      MINAdMobManager.getSharedInstance().loadBannerAd(pageDefinition);

      return gridView;
   }

   @Override
   public void onAttach(Activity activity) {
      // The fragment registers with the event bus on attach, so progress and finish events for
      // jobs queued from the very first tap reach the handlers. registerForDownloadEvents skips
      // the call when a retained instance is already registered, and onDestroy undoes the
      // registration.
      super.onAttach(activity);
      this.registerForDownloadEvents();
   }

   /**
    * <p>
    * Called when the Fragment is detached; ends the timed page view event.
    */
   @Override
   public void onDetach() {
      super.onDetach();

      // log the timed event
      WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
      parameters.put("Page Name", pageDefinition.pageName);
      MINFlurryAgent.endTimedEvent("Page View - " + pageDefinition.pageName, parameters);
   }

   /**
    * <p>
    * Called when the Fragment visible UI is no longer running and the Activity is paused.
    */
   @Override
   public void onPause() {
      // Cancelling the timer stops further ticks, but not a check thread that has already started.
      // That thread runs to its end, including any merge it performs.
      if (checkForItemUpdatesTimer != null) {
         this.checkForItemUpdatesTimer.cancel();
         this.checkForItemUpdatesTimer = null;
      }
      super.onPause();
   }

   /**
    * <p>
    * Called when the Fragment is stopped and no longer visible.
    */
   @Override
   public void onStop() {
      super.onStop();
   }

   /**
    * <p>
    * Called when the Fragment visible UI is displayed; place for setting objects and properties.
    */
   @Override
   public void onResume() {

      // make sure the action bar is visible and set title
      ActionBar actionBar = MINMainActivity.getSharedInstance().getSupportActionBar();
      // The action bar belongs to the main activity, so on each resume it is shown again with the
      // logo, home, up and title options and titled with this page's name.
      if (actionBar != null) {
         actionBar.show();
         actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
         actionBar.setTitle(pageDefinition.pageName);
      }

      // check to see is any of the item files have been updated
      this.checkForItemUpdates();

      // check to see if any files have been synched from Dropbox that have changed
      this.checkForItemUpdatesOnDropbox();

      // Both the update timer and the Dropbox check are started before super.onResume. Each resume
      // creates a new timer whose first tick comes after 5 seconds.
      super.onResume();
   }

   /**
    * <p>
    * Called when the Fragment is destroyed; hides the progress indicator of the main activity.
    */
   @Override
   public void onDestroy() {
      // The registration made in onAttach ends with the fragment.
      this.unRegisterForDownloadEvents();
      // Switches off the main activity's indeterminate progress indicator when this page goes
      // away. The activity's shared instance can already be null at this point, which the check
      // covers.
      if (MINMainActivity.getSharedInstance() != null) {
         MINMainActivity.getSharedInstance().setSupportProgressBarIndeterminateVisibility(false);
      }
      super.onDestroy();
   }

   // endregion - Fragment lifecycle
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - Animation methods

   @Override
   public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
      // Returns null when no animation resource is supplied, which keeps the default transition
      // behaviour. Otherwise, the listener closes the main activity's drawer when the animation
      // ends, so the drawer stays on screen while the pages change.
      Animation anim = null;
      if (nextAnim != 0) {
         anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
         anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            // close the drawer once the transition animation ends
            @Override
            public void onAnimationEnd(Animation animation) {
               if (MINMainActivity.getSharedInstance().drawerLayout.isDrawerOpen(Gravity.START)) {
                  MINMainActivity.getSharedInstance().drawerLayout
                        .closeDrawer(MINMainActivity.getSharedInstance().recyclerView);
               }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
         });
      }
      return anim;
   }

   // endregion - Animation methods
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - Grid UI

   /**
    * <p>
    * Returns the shared instance of MINPageTypeGridFragment.
    */
   public static MINPageTypeGridFragment getSharedInstance() {
      return sharedInstance;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Inflate the menu items for use in the action bar
      inflater.inflate(R.menu.gridview_menu, menu);
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      // The three action icons are read from the current style template each time the menu is
      // prepared, so the icons follow whichever template is active at that moment.
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      MenuItem item = menu.findItem(R.id.MenuItemEditItems);
      item.setIcon(appConfig.getCurrentStyleTemplate().buttonEditImage);

      item = menu.findItem(R.id.MenuItemAddAlbum);
      item.setIcon(appConfig.getCurrentStyleTemplate().buttonAddAlbumImage);

      item = menu.findItem(R.id.MenuItemDownloadAll);
      item.setIcon(appConfig.getCurrentStyleTemplate().buttonDownloadAllImage);

      super.onPrepareOptionsMenu(menu);
   }

   /**
    * <p>
    * This method is called when a user wants to delete a specific MINAlbumItem.
    */
   public static void deleteItem(final MINPageTypeGridFragment gridFragment, final MINAlbum album, final MINAlbumItem albumItem) {

      // Deletes after a confirmation dialog. With both album and albumItem given, one item is
      // removed from gridFragment.currentAlbum. If either is null, every grid position in the
      // adapter's mSelectedItems is removed on a worker thread. The toolbar delete passes
      // currentAlbum and currentAlbumItem, which onCreateActionMode sets to null in multi-edit
      // mode, so that button takes the multi-item path.
      String promptString = null;
      StickyGridHeadersGridView gridview = (StickyGridHeadersGridView) gridFragment.getView()
            .findViewById(R.id.linearLayoutGridView);

      if ((album != null) && (albumItem != null)) {
         promptString = MINMainActivity.getSharedInstance().getString(R.string.confirm_item_delete);
      } else {
         promptString = MINMainActivity.getSharedInstance().getString(R.string.confirm_items_delete);
      }

      // Cancel leaves the data, the selection and the edit mode untouched; all changes happen in
      // the OK handler.
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(gridFragment.getActivity())
            .setTitle(R.string.verify_deletion)
            .setMessage(promptString)
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  // DO NOTHING THE USER CLICKED CANCEL
               }
            })
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {

                  // user clicked okay
                  if ((album != null) && (albumItem != null)) {

                     // remove the item from the single album
                     gridFragment.currentAlbum.removeItemFromAlbum(albumItem, gridFragment.currentVolume);
                     // The single item is removed from gridFragment.currentAlbum rather than from
                     // the album argument. The volume is saved before the grid is told to redraw.
                     gridFragment.currentVolume.writeToDevice();

                     // reload the view
                     StickyGridHeadersBaseAdapterWrapper wrappedAdapter = (StickyGridHeadersBaseAdapterWrapper) gridview
                           .getAdapter();
                     // The grid's adapter is a base wrapper around a simple wrapper, whose
                     // mDelegate field holds the actual StickyGridHeadersSimpleArrayAdapter. The
                     // same three-step unwrap is repeated wherever the code needs the adapter's
                     // selection, item lists or lookups.
                     final StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) ((StickyGridHeadersSimpleAdapterWrapper) wrappedAdapter
                           .getWrappedAdapter()).mDelegate;
                     gridFragment.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                           adapter.notifyDataSetChanged();
                        }
                     });

                     // exit edit mode - User is done with deleting
                     if (gridFragment.mActionMode != null) {
                        gridFragment.currentMode = MINPageTypeGridFragment.MODE_STANDARD;
                        gridFragment.clearSelectedItems();
                        gridFragment.mActionMode.finish();
                        gridFragment.mActionMode = null;
                     }
                  }

                  // user is deleting multiple items
                  else {

                     // Launch a non cancellable, indeterminate progress dialog
                     final ProgressDialog progressDialog = new ProgressDialog(MINMainActivity.getSharedInstance());
                     // The dialog cannot be cancelled, so the grid stays blocked until the worker
                     // thread below has removed the items and dismisses it.
                     progressDialog.setMessage(gridFragment.getString(R.string.deleting_items));
                     progressDialog.setCancelable(false);
                     progressDialog.setIndeterminate(true);
                     progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                     progressDialog.show();

                     // remove multiple items from multiple albums
                     Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                           // user is done with deleting
                           gridFragment.currentMode = MINPageTypeGridFragment.MODE_STANDARD;

                           // build the victims array of items to be deleted
                           HashMap<Integer, MINAlbumItem> itemsToDelete = new HashMap<Integer, MINAlbumItem>();
                           // Runs off the UI thread. It maps the selected positions to items,
                           // removes them and saves the volume, then posts the action-mode exit
                           // and the redraw back to the UI thread.
                           StickyGridHeadersBaseAdapterWrapper wrappedAdapter = (StickyGridHeadersBaseAdapterWrapper) gridview
                                 .getAdapter();
                           final StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) ((StickyGridHeadersSimpleAdapterWrapper) wrappedAdapter
                                 .getWrappedAdapter()).mDelegate;
                           Iterator<Integer> it = adapter.mSelectedItems.iterator();
                           while (it.hasNext()) {
                              Integer position = it.next();
                              // Each selected grid position becomes an album index through
                              // getHeaderItemId, and an index inside that album through
                              // mRealPositions. For example, if position 7 is the third item under
                              // the second header, the lookup reads
                              // albumsArray.get(1).albumItemsArray.get(2).
                              int albumIndex = adapter.getHeaderItemId(position);
                              int index = adapter.mRealPositions.get(position);
                              MINAlbumItem albumItem = gridFragment.currentVolume.albumsArray.get(albumIndex).albumItemsArray
                                    .get(index);
                              // Every item is resolved to its object before anything is removed,
                              // because a removal shifts the later indices of its album. With
                              // indices 2 and 3 selected, removing index 2 first would make a
                              // later lookup of 3 land on the item after the intended one.
                              itemsToDelete.put(position, albumItem);
                           }

                           // loop through victims and remove - It is safer to use the HashMap of victims (versus iterating through itemsSelected
                           // array
                           // directly) as the selectedItems list can change after each add/remove
                           it = itemsToDelete.keySet().iterator();
                           while (it.hasNext()) {
                              Integer position = it.next();
                              MINAlbumItem item = itemsToDelete.get(position);
                              // Removal is by item object, so it does not depend on the grid
                              // positions that the first loop used.
                              gridFragment.currentVolume.removeAlbumItemFromVolume(item);
                           }

                           // write to device the changes
                           gridFragment.currentVolume.writeToDevice();

                           // refresh the view
                           adapter.mSelectedItems.clear();
                           // The selection is cleared and mItems is pointed at the volume's album
                           // list here, on the worker thread. Only the notification and the
                           // action-mode exit are posted to the UI thread.
                           adapter.mItems = gridFragment.currentVolume.albumsArray;
                           gridFragment.getActivity().runOnUiThread(new Runnable() {
                              @Override
                              public void run() {

                                 // exit edit mode; the user is done with the deleting
                                 if (gridFragment.mActionMode != null) {
                                    gridFragment.currentMode = MINPageTypeGridFragment.MODE_STANDARD;
                                    gridFragment.clearSelectedItems();
                                    gridFragment.mActionMode.finish();
                                    gridFragment.mActionMode = null;
                                 }
                                 adapter.notifyDataSetChanged();
                              }
                           });

                           // dismiss the progress dialog
                           if (progressDialog.isShowing()) {
                              // The dialog is dismissed from the worker thread once the removals
                              // are saved. This can happen before the posted redraw has run.
                              progressDialog.dismiss();
                           }
                        }
                     });
                     thread.start();
                  }
               }
            });

      alertDialog.show();
   }

   /**
    * Shows the system chooser for a share intent built from the items; a null list or a null
    * intent shows nothing. The chooser title uses the broadcast wording only for exactly one item
    * of TYPE_BROADCAST, which is the same case in which getShareIntent builds a broadcast message.
    */
   public void shareAlbumItemList(List<MINAlbumItem> albumItemsArray) {
      if (albumItemsArray != null) {
         Intent intent = getShareIntent(albumItemsArray);
         if (intent != null) {

            // get a localized title
            String title = null;
            if ((albumItemsArray.size() == 1)
                  && albumItemsArray.get(0).itemType.equalsIgnoreCase("TYPE_BROADCAST")) {
               title = getString(R.string.gridView_shareBroadcast);
            } else {
               title = getString(R.string.gridView_shareItems);
            }

            // show the system chooser from the main activity
            MINMainActivity mainActivity = MINMainActivity.getSharedInstance();
            mainActivity.startActivity(Intent.createChooser(intent, title));
         }
      }
   }

   /**
    * Returns null for a null list, which is how onCreateActionMode starts the provider with no
    * intent. Otherwise each item adds a text block to links, and file items without a server URL
    * also add the URI of a copy in external storage. A lone broadcast item replaces all of that
    * with the broadcast's text.
    */
   public Intent getShareIntent(List<MINAlbumItem> albumItemsArray) {

      Intent shareIntent = null;

      if (albumItemsArray != null) {

         List<Uri> imageUris = new ArrayList<Uri>();
         List<String> links = new ArrayList<String>();
         String fragment;
         String title;

         // Set for any single-item list. Whether the broadcast path is taken depends only on this
         // item's type, which is checked after the loop.
         MINAlbumItem broadcastItem = null;

         // two different share types - one is sharing normal items, the other is sharing a broadcast item
         // this if checks if there is only one item and if that item is a broadcast
         if (albumItemsArray.size() == 1) {
            broadcastItem = albumItemsArray.get(0);
         }

         Iterator<MINAlbumItem> it = albumItemsArray.iterator();
         while (it.hasNext()) {
            MINAlbumItem item = it.next();
            // Each block is a newline and the item name, then a newline and the description when
            // it is not empty, then a newline and the link or notice chosen below. For example, an
            // item named Guide with description Intro and server URL U gives "\nGuide\nIntro\nU".
            title = "\n" + item.getItemName();

            // append a blank line and description if exists
            if ((item.getItemDescription() != null) && (item.getItemDescription().length() > 0)) {
               title = title + "\n" + item.getItemDescription();
            }

            // item has a server file URL
            if (!StringUtils.isNullOrBlank(item.getItemFileURLOnServer())) {
               // make complete link from img title, name, description
               fragment = item.getItemFileURLOnServer();
               // A server URL takes precedence over the type. Any item that has one is shared as
               // this text link alone, and no file copy is attached, even for photos and videos.
               title += "\n" + fragment;
               links.add(title);
            }

            // item does not have a server URL; share a copy of the file on the device
            else if (item.itemType.equalsIgnoreCase("TYPE_PHOTO")
                  || item.itemType.equalsIgnoreCase("TYPE_VIDEO")
                  || item.itemType.equalsIgnoreCase("TYPE_AUDIO")
                  || item.itemType.equalsIgnoreCase("TYPE_POWERPOINT")
                  || item.itemType.equalsIgnoreCase("TYPE_WORD")
                  || item.itemType.equalsIgnoreCase("TYPE_EXCEL")
                  || item.itemType.equalsIgnoreCase("TYPE_PDF")
                  || item.itemType.equalsIgnoreCase("TYPE_WHITEBOARD")) {

               // save item to external storage for sharing via email
               try {
                  // The device file is copied under its simple name into the root of external
                  // storage and exposed through the FileProvider authority formed from the package
                  // name plus ".fileprovider". The item adds neither a link nor an attachment if
                  // storage is not writable, the item has no device path, the file is missing, or
                  // any exception occurs.
                  File sd = Environment.getExternalStorageDirectory();

                  if (sd.canWrite() && (item.getItemFileURLOnDevice() != null)) {
                     File currentFile = new File(item.getItemFileURLOnDevice());
                     File backupFile = new File(sd, item.getItemFileSimpleName());
                     if (currentFile.exists()) {
                        FileChannel src = new FileInputStream(currentFile).getChannel();
                        FileChannel dst = new FileOutputStream(backupFile).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        Uri imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", backupFile);

                        imageUris.add(imageUri);
                        links.add(title);
                     }
                  }
               } catch (Exception e) {
               }
            }

            // item is a shortcut
            else if (item.itemType.equalsIgnoreCase("TYPE_SHORTCUT")) {
               // Shortcut items share their itemHTML_URL, the web address they open, as the link
               // line.
               fragment = item.itemHTML_URL;
               title += "\n" + fragment;
               links.add(title);
            }

            // item is share-disabled (like a Navigate-to-Page item)
            else if (item.itemType.equalsIgnoreCase("TYPE_HTML")
                  || item.itemType.equalsIgnoreCase("TYPE_MAP")
                  || item.itemType.equalsIgnoreCase("TYPE_NAVIGATE_TO_PAGE")) {
               // HTML, map and navigate-to-page items are listed with a localized not-supported
               // line instead of content. Types that match none of the branches, such as a
               // broadcast item inside a multi-item list, add nothing at all.
               fragment = getString(R.string.share_item_type_not_supported);
               title += "\n" + fragment;
               links.add(title);
            }
         }

         // We are ready to send the Intent, check to see if single item with broadcast type
         if ((broadcastItem != null) && broadcastItem.itemType.equalsIgnoreCase("TYPE_BROADCAST")) {

            // The broadcast's file contents become the whole message text. The links and
            // attachments gathered in the loop are not used on this path.
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            String body = "";
            boolean broadcastIsHTML = false;

            // get the broadcast data
            try {
               File myFile = new File(broadcastItem.getItemFileURLOnDevice());
               String fullPathName = myFile.getPath();
               // The extension is the text after the last dot of the path; for example,
               // "news.html" gives "html". An html or htm file marks the body as markup, so it is
               // converted with Html.fromHtml before sending.
               int lastIndex = fullPathName.lastIndexOf('.');
               String extension = fullPathName.substring((lastIndex + 1), fullPathName.length());
               if ((extension.equalsIgnoreCase("html")) || (extension.equalsIgnoreCase("htm"))) {
                  broadcastIsHTML = true;
               }
               FileInputStream fIn = new FileInputStream(myFile);
               String broadcastContent = MINFileUtils.getStringFromInputStream(fIn);
               fIn.close();
               if (!StringUtils.isNullOrBlank(broadcastContent)) {

                  // convert broadcast
                  ArrayList<String> missingGlobalGUIDArray = new ArrayList<String>();
                  // Tokens in the stored broadcast text are replaced by the app configuration
                  // before the text goes into the message. A null or blank result leaves the body
                  // empty.
                  String contentString = MINAppConfiguration.getSharedInstance().convertTokenizedString(broadcastContent,
                        missingGlobalGUIDArray);

                  // if content exists, add it to the body
                  if (!StringUtils.isNullOrBlank(contentString)) {
                     body = body + contentString;
                  }

               }
            } catch (IOException e) {
               // A read failure is only logged; the intent is still returned, with an empty body.
               e.printStackTrace();
            }

            // package up the intent
            shareIntent.setType("text/plain");

            // set the subject from resource file for multiple share items
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                  getString(R.string.gridView_shareSubjectBroadcast));

            if (broadcastIsHTML) {
               shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
            } else {
               shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
            }
         }

         // multiple items or single item non broadcast type
         else {

            // use correct method for single item vs. multiple items
            if (imageUris.size() <= 1) {
               // ACTION_SEND is used for zero or one attachment and ACTION_SEND_MULTIPLE for two
               // or more. For example, three photos without server URLs give SEND_MULTIPLE with a
               // list of three URIs, while three links and no files stay on ACTION_SEND.
               shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            } else {
               shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            }

            // package up the intent
            shareIntent.setType("text/plain");
            
            // set the subject from resource file
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.gridView_shareSubject));
            

            // set the text
            String temp = "";
            // Each block is joined with one more newline, so the text starts with a blank line and
            // blank lines separate the blocks: the newline added here plus the one each block
            // starts with.
            Iterator<String> stringIt = links.iterator();
            while (stringIt.hasNext()) {
               String link = stringIt.next();
               temp = temp + "\n" + link;
            }

            shareIntent.putExtra(Intent.EXTRA_TEXT, temp);

            // Any attachment switches the type from text/plain to message/rfc822, so the chooser
            // offers email-capable apps. One URI goes in as a single EXTRA_STREAM, and two or more
            // go in as a parcelable list.
            if (imageUris.size() == 1) {
               shareIntent.setType("message/rfc822");
               shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
            } else if (imageUris.size() >= 2) {
               shareIntent.setType("message/rfc822");
               shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) imageUris);
            }
         }
      }

      return shareIntent;
   }

   /**
    * Sets standard mode first, because setGridViewListeners below installs the listeners for
    * whatever currentMode holds. It then hides the selection watermark on the cells and empties
    * the adapter's mSelectedItems. It reads getView(), so it can only run while the fragment has
    * its view.
    */
   public void clearSelectedItems() {

      // user is done with deleting
      currentMode = MODE_STANDARD;

      // loop through every gridview items and mark as unselected
      StickyGridHeadersGridView gridview = (StickyGridHeadersGridView) this.getView()
            .findViewById(R.id.linearLayoutGridView);

      // remove current click listeners
      gridview.setOnItemClickListener(null);
      gridview.setOnItemLongClickListener(null);

      // restore original view
      this.setGridViewListeners(gridview);
      // getTouchables returns the touchable views currently in the grid, so only those cells have
      // their watermark hidden here.
      for (View v : gridview.getTouchables()) {

         View selectedImage = v.findViewById(R.id.itemSelectedWatermark);

         if (selectedImage != null) {
            selectedImage.setVisibility(View.INVISIBLE);
         }
      }

      // clear all items from the "selected" array
      StickyGridHeadersBaseAdapterWrapper wrappedAdapter = (StickyGridHeadersBaseAdapterWrapper) gridview.getAdapter();
      StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) ((StickyGridHeadersSimpleAdapterWrapper) wrappedAdapter
            .getWrappedAdapter()).mDelegate;

      adapter.mSelectedItems.clear();
   }

   // endregion - Grid UI
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - MenuItem selection

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {

      // Handled items break out of the switch and still return the super result after it;
      // unhandled ids return the super result from the default case.
      switch (menuItem.getItemId()) {
      case R.id.MenuItemEditItems: {

         // check to see if any files are in the middle of being downloaded - can't have two user actions at the same time
         if (jobQueueCounter > 0) {

            // Edit mode starts only when jobQueueCounter is zero, meaning every job queued from
            // this fragment has reported a finish or a failure. Otherwise the dialog explains why,
            // and the mode stays standard.
            new AlertDialog.Builder(this.getActivity())
                  .setTitle(R.string.file_being_downloaded)
                  .setMessage(R.string.no_edit_mode_while_downloading)
                  .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {

                        // stay in standard mode
                        currentMode = MINPageTypeGridFragment.MODE_STANDARD;
                     }
                  }).show();
         }

         // user clicked on the edit items menu item
         else {
            // set edit mode and refresh grid view
            currentMode = MINPageTypeGridFragment.MODE_EDIT_MULTIPLE_ITEMS;
            // The mode is set before freezeGridView so that the multi-select listeners get
            // installed. startSupportActionMode then calls onCreateActionMode, which reads the
            // same mode to inflate the edit menu.
            this.freezeGridView();
            mActionMode = MINMainActivity.getSharedInstance().startSupportActionMode(mActionModeCallback);
         }
         break;
      }
      case R.id.MenuItemAddAlbum: {

         // The dialog creates an empty custom album named by the trimmed input and appends it
         // after the existing albums, then saves the volume and reloads the grid.
         AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());

         alert.setTitle(this.getString(R.string.gridView_add_section));

         // Set an EditText view to get user input
         final EditText input = new EditText(this.getActivity());
         input.setHint(this.getString(R.string.new_section_name));
         input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

         final AlertDialog alertDialog = alert.setView(input)
               .setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {

                     // Leading and trailing spaces are dropped; for example, "  Trip " is stored
                     // as "Trip". The text watcher already keeps OK disabled for blank input.
                     String value = String.valueOf(input.getText());
                     value = value.trim();
                     Log.d(TAG, "New value: " + value);

                     try {

                        // create new MINAlbum object
                        MINAlbum newAlbum = new MINAlbum();
                        newAlbum.setAlbumName(value);
                        newAlbum.albumItemsArray = new ArrayList<MINAlbumItem>();
                        newAlbum.albumCustomContent = true;

                        // add album to current volume and update Grid View
                        currentVolume.albumsArray.add(newAlbum);

                        // "write" to disk
                        currentVolume.writeToDevice();
                        reloadView();

                        // log a Flurry event
                        WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
                        parameters.put("New Album Created", newAlbum.getAlbumName());
                        parameters.put("New Album Creation Status", "Success");
                        MINFlurryAgent.logEvent("Create New Album", parameters);

                     } catch (Exception e) {
                        // Any failure while adding or saving is only logged, and the dialog closes
                        // as usual.
                        Log.d(TAG, e.toString());
                     }
                  }
               })
               .setNegativeButton(this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                     // DO NOTHING THE USER CLICKED CANCEL
                  }
               }).create();

         // OK is enabled only while the text is not blank, so "   " keeps it disabled. getButton
         // returns null until the dialog has been shown, which the null check allows for.
         input.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

               // get the OK button
               Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

               // the ok button might not have been created yet, so if it is null, do nothing
               if (okButton != null) {
                  // get the album name
                  String albumName = s.toString();

                  // if the album name is empty or blank, disable the OK button, enable otherwise
                  if (StringUtils.isNullOrBlank(albumName)) {
                     okButton.setEnabled(false);
                  } else {
                     okButton.setEnabled(true);
                  }
               }
            }
         });

         // The positive button exists only after show(), so it is disabled right after this call.
         // That covers the empty field before the watcher has seen any text.
         alertDialog.show();

         // disable the "OK" button for the alert dialog before user enters text
         Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
         if (okButton != null) {
            okButton.setEnabled(false);
         }

         break;
      } // end case R.id.MenuItemAddAlbum
      // Reinstalls the listeners for the current mode, then queues every item that is neither
      // downloaded nor downloading. Items missing a file name, server URL or device path are
      // skipped, and the volume is saved once at the end.
      case R.id.MenuItemDownloadAll: {
         // remove current click listeners
         StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) this.getView().findViewById(R.id.linearLayoutGridView);
         gridView.setOnItemClickListener(null);
         gridView.setOnItemLongClickListener(null);

         // restore original view
         this.setGridViewListeners(gridView);

         for (MINAlbum album : currentVolume.albumsArray) {
            for (MINAlbumItem item : album.albumItemsArray) {

               // fire off a download event for all items that haven't downloaded or aren't in the middle of a download
               if (!item.itemDownloadedFileSuccessfully && (item.downloadStatus != MINAlbumItem.kDownloadStatus_Downloading)) {
                  String fileName = item.getItemFileSimpleName();
                  String fileOnServer = item.getItemFileURLOnServer();
                  String fileOnDevice = item.getItemFileURLOnDevice();

                  // make sure data is valid
                  if ((fileName != null) && (fileOnServer != null) && (fileOnDevice != null)) {

                     // add a download job to the queue
                     UUID jobGUID = UUID.randomUUID();
                     // Each queued item gets a fresh job GUID and the queued status, so later
                     // progress and finish events can be matched to its cell.
                     item.jobGUID = jobGUID;
                     item.downloadStatus = MINAlbumItem.kDownloadStatus_Queued;

                     MINDownloadFileJob downloadFileJob = new MINDownloadFileJob(jobGUID, item.itemGUID, fileName,
                           fileOnServer, fileOnDevice);
                     addDownloadJobToQueue(downloadFileJob);
                     changeAlbumItemNameToQueued(item);
                  }
               } // end check to see if item has not been downloaded
            }
         } // end-iterate-albums

         // write metadata to disk
         currentVolume.writeToDevice();

         break;
      } // end case R.id.MenuItemDownloadAll
      default:
         return super.onOptionsItemSelected(menuItem);
      }
      return super.onOptionsItemSelected(menuItem);
   }

   // endregion - MenuItem selection
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - ActionBarAction menu

   public ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

      // Called when the action mode is created; startActionMode() was called
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         // Inflate a menu resource
         switch (currentMode) {
         // Only multi-edit mode gets a menu; in any other mode the action mode starts with an
         // empty menu. currentAlbum and currentAlbumItem are cleared here because the delete and
         // edit actions pass them on.
         case MINPageTypeGridFragment.MODE_EDIT_MULTIPLE_ITEMS: {

            // hide info and delete menu items
            currentAlbum = null;
            currentAlbumItem = null;

            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.gridview_edit_menu, menu);

            // locate MenuItem with ShareActionProvider
            MenuItem item = menu.findItem(R.id.MenuItemShare);

            // Fetch and store ShareActionProvider
            mShareActionProvider = new ShareActionProvider(getActivity());
            // A new provider is made for each action mode and attached to the share item.
            // getShareIntent(null) returns null, so nothing can be shared until the tap listener
            // supplies an intent built from the selection.
            MenuItemCompat.setActionProvider(item, mShareActionProvider);
            if (mShareActionProvider != null) {
               mShareActionProvider.setShareIntent(getShareIntent(null));
               mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                  // Choosing a share target ends edit mode right away: the mode goes back to
                  // standard, the selection is cleared, and the action mode is finished and
                  // nulled.
                  @Override
                  public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {

                     // exit multiple edit mode and mode switch
                     if (mActionMode != null) {

                        // user is done with sharing
                        currentMode = MODE_STANDARD;

                        // clear/unselected all multiple selected items
                        clearSelectedItems();

                        mActionMode.finish();
                        mActionMode = null;
                     }

                     return false;
                  }
               });
            }

            break;
         }
         default: {
            break;
         }
         }
         return true;
      }

      // Called each time the action mode is shown
      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         // Returning false reports that the menu was not changed, so nothing is refreshed when the
         // mode is shown again.
         return false;
      }

      // Called when the user selects a contextual menu item
      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

         boolean result = true;
         switch (item.getItemId()) {

         case R.id.MenuItemDelete: {
            deleteItem(MINPageTypeGridFragment.this, currentAlbum, currentAlbumItem);
            break;
         }
         case R.id.MenuItemEdit: {
            // Opens the details dialog for currentAlbumItem, which onCreateActionMode sets to null
            // in multi-edit mode.
            launchAlbumItemDetails(MINPageTypeGridFragment.this, currentAlbumItem,
                  pageDefinition.pageConfigFileName);
            break;
         }
         default:
            result = false;
            break;
         }
         return result;
      }

      // Called when the user exits the action mode
      @Override
      public void onDestroyActionMode(ActionMode mode) {

         // clear/unselected all multiple selected items
         clearSelectedItems();
      }
   };

   // endregion - ActionBarAction menu
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - Methods

   public void freezeGridView() {

      // get the grid view from the fragment
      StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) this.getView().findViewById(
            R.id.linearLayoutGridView);

      // remove current click listeners
      gridView.setOnItemClickListener(null);
      // Drops both listeners and installs the ones for the current mode. onOptionsItemSelected
      // sets multi-edit mode just before calling this, so taps then toggle selection.
      gridView.setOnItemLongClickListener(null);

      // restore original view
      this.setGridViewListeners(gridView);

   }

   public void reloadView() {

      // All the work goes through runOnUiThread, so worker threads such as the import, update and
      // Dropbox callbacks can call this method. getActivity() and getView() must still be non-null
      // when it runs.
      getActivity().runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // reload the wrapped adapter of the grid view
            StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) getView().findViewById(
                  R.id.linearLayoutGridView);
            StickyGridHeadersBaseAdapterWrapper wrappedAdapter = (StickyGridHeadersBaseAdapterWrapper) gridView
                  .getAdapter();
            StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) ((StickyGridHeadersSimpleAdapterWrapper) wrappedAdapter
                  .getWrappedAdapter()).mDelegate;
            // The adapter is pointed at the current volume and array because currentVolume may
            // have been replaced by a newly loaded volume, as in refreshItem or after the photo
            // viewer; the adapter's own edits save mVolume.
            adapter.mVolume = currentVolume;
            adapter.mItems = currentVolume.albumsArray;

            // Both the outer wrapper and the inner adapter are notified; then the grid is laid out
            // again and its child views rebuilt so the headers and cells show the new lists.
            BaseAdapter adapterBase = (BaseAdapter) gridView.getAdapter();
            adapterBase.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
            gridView.requestLayout();
            gridView.invalidateViews();
         }
      });
   }

   // endregion - Methods
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - GridView Listeners

   public void setGridViewListeners(GridView gridView) {

      // only set the listeners if there are items in the grid view
      StickyGridHeadersBaseAdapterWrapper wrappedAdapter = (StickyGridHeadersBaseAdapterWrapper) gridView.getAdapter();
      StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) ((StickyGridHeadersSimpleAdapterWrapper) wrappedAdapter
            .getWrappedAdapter()).mDelegate;
      // With an empty adapter no listeners are set. An empty grid therefore keeps whatever
      // listeners it had, or none after callers that clear them first.
      if (adapter.getCount() != 0) {
         switch (currentMode) {
         case MODE_STANDARD: {

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
               @Override
               public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                  // A long press starts a drag with an empty clip, passing the cell's GridState
                  // tag as the drag's local state; the drag listener set in initializeGridView
                  // scrolls the grid near its edges. The shadow is a newly created object, so the
                  // null check always passes.
                  ClipData.Item item = new ClipData.Item("");

                  ClipData dragData = new ClipData("", new String[] { "" }, item);

                  View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
                  if (shadow != null) {
                     view.startDrag(dragData, shadow, view.getTag(R.string.GridState), 0);
                  }

                  return true;
               }
            });

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @SuppressLint("DefaultLocale")
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                  // get the adapter behind the grid view
                  StickyGridHeadersBaseAdapterWrapper wrappedAdapter = (StickyGridHeadersBaseAdapterWrapper) parent
                        .getAdapter();
                  StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) ((StickyGridHeadersSimpleAdapterWrapper) wrappedAdapter
                        .getWrappedAdapter()).mDelegate;

                  // get reference to selected MINAlbumItem
                  MINAlbumItem albumItem = adapter.getItem(position);

                  if (albumItem != null) {

                     // get the album that the item belonged to and its GUID
                     int albumIndex = adapter.getHeaderItemId(position);
                     MINAlbum album = adapter.getHeaderItem(position);
                     String albumGUID = album.albumGUID;

                     // get the page config file name
                     String pageConfigFileName = adapter.mPageItem.pageConfigFileName;
                     // currentFile and currentThumbnail are taken from the tapped item, so a later
                     // whiteboard result copies back over this item's file and thumbnail.
                     String fileURLOnDevice = albumItem.getItemFileURLOnDevice();
                     if (fileURLOnDevice != null) {
                        currentFile = new File(fileURLOnDevice);
                     } else {
                        currentFile = null;
                     }

                     // get the thumbnail
                     String thumbnailOnDevice = albumItem.getItemThumbnailURLOnDevice();
                     // The item must have a thumbnail path, because File's constructor throws on a
                     // null string.
                     currentThumbnail = new File(thumbnailOnDevice);

                     // save globals for LaunchIntent method
                     currentAlbumIndex = albumIndex;

                     // if the file hasn't been downloaded, queue it up and download the file; otherwise present it
                     if (albumItem.itemDownloadedFileSuccessfully || (albumItem.downloadStatus == MINAlbumItem.kDownloadStatus_Downloading)) {
                        // An item that is still downloading also goes to showAlbumItem, which
                        // opens nothing until itemDownloadedFileSuccessfully is true, so tapping
                        // during a download does nothing. Any other item not yet downloaded is
                        // queued.
                        showAlbumItem(albumItem, fileURLOnDevice, albumGUID, pageConfigFileName);
                     } else {
                        downloadAlbumItem(albumItem);
                     }
                  }
               }
            });

            break;
         }
         case MODE_EDIT_SINGLE_ITEM: {

            // In single-item edit mode taps are swallowed, and long presses return false so the
            // press is not consumed.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  // item clicks are ignored in this mode
               }
            });

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
               @Override
               public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                  return false;
               }
            });

            break;
         }
         case MODE_EDIT_MULTIPLE_ITEMS: {

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

               // toggle the selection of the clicked item and update the share intent
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                  // get reference to array adapter
                  StickyGridHeadersBaseAdapterWrapper wrappedAdapter = (StickyGridHeadersBaseAdapterWrapper) parent
                        .getAdapter();
                  StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) ((StickyGridHeadersSimpleAdapterWrapper) wrappedAdapter
                        .getWrappedAdapter()).mDelegate;

                  // The watermark's visibility is the cell's on-screen selected state;
                  // mSelectedItems keeps the matching grid positions.
                  ImageView selectedImageView = (ImageView) view.findViewById(R.id.itemSelectedWatermark);

                  // broadcast items can't be selected for sharing together with other items
                  MINAlbumItem itemSelected = adapter.getItem(position);
                  // A broadcast item only shows a toast and is never selected, and HTML, map and
                  // navigate-to-page items are ignored. Only the remaining types toggle selection
                  // and change the share intent.
                  if (itemSelected.itemType.equalsIgnoreCase("TYPE_BROADCAST")) {

                     Context context = MINApplication.getAppContext().getApplicationContext();

                     String text = MINMainActivity.getSharedInstance().getString(R.string.cannot_share_multiple_broadcast_items);
                     int duration = Toast.LENGTH_LONG;

                     Toast toast = Toast.makeText(context, text, duration);
                     toast.show();

                  } else if (itemSelected.itemType.equalsIgnoreCase("TYPE_HTML")
                        || itemSelected.itemType.equalsIgnoreCase("TYPE_MAP")
                        || itemSelected.itemType.equalsIgnoreCase("TYPE_NAVIGATE_TO_PAGE")) {
                     // these item types can't be selected
                  }

                  // update image
                  else {
                     // Without a watermark view the selection is not toggled, but the share intent
                     // is still rebuilt from the current selection.
                     if (selectedImageView != null) {

                        // item is selected; toggle selection
                        if (selectedImageView.getVisibility() == View.VISIBLE) {
                           selectedImageView.setVisibility(View.INVISIBLE);
                           adapter.mSelectedItems.remove(position);
                        }

                        // item is not selected; toggle selection
                        else {
                           selectedImageView.setVisibility(View.VISIBLE);
                           adapter.mSelectedItems.add(position);
                        }
                     }

                     // iterate through adapter list and configure array/list of selected items
                     List<MINAlbumItem> itemsSelected = new ArrayList<MINAlbumItem>();
                     File file;
                     int totalSpace = 0;
                     // After each toggle the share intent is rebuilt from every selected position.
                     // For example, selecting a second photo without a server URL turns the intent
                     // from ACTION_SEND into ACTION_SEND_MULTIPLE.
                     Iterator<Integer> it = adapter.mSelectedItems.iterator();
                     while (it.hasNext()) {
                        Integer selectedPosition = it.next();
                        MINAlbumItem item = adapter.getItem(selectedPosition);

                        itemsSelected.add(item);

                        file = item.getFile();

                        // count the space of existing custom content files (shortcuts have no file)
                        if ((file != null) && file.exists() && (item.itemCustomContent)) {
                           // File.getTotalSpace reports the size of the partition holding the
                           // file, and the sum is only written to the log.
                           totalSpace += file.getTotalSpace();
                        }

                     }

                     // notify share provider of intent change
                     mShareActionProvider.setShareIntent(getShareIntent(itemsSelected));
                     Log.d(TAG, "Sharing album items.  Total space = " + totalSpace);
                  }
               }
            });

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
               @Override
               public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                  // get the reference to selected grid view item
                  StickyGridHeadersBaseAdapterWrapper wrappedAdapter = (StickyGridHeadersBaseAdapterWrapper) parent
                        .getAdapter();
                  StickyGridHeadersSimpleArrayAdapter<MINAlbum> adapter = (StickyGridHeadersSimpleArrayAdapter<MINAlbum>) ((StickyGridHeadersSimpleAdapterWrapper) wrappedAdapter
                        .getWrappedAdapter()).mDelegate;
                  // A long press opens the details dialog for that item and ends edit mode. A
                  // position without an item returns false, so the press is not consumed.
                  MINAlbumItem item = adapter.getItem(position);
                  if (item == null) {
                     return false;
                  }

                  // launch album item details fragment with current item
                  launchAlbumItemDetails(MINPageTypeGridFragment.this, item,
                        MINPageTypeGridFragment.this.pageDefinition.pageConfigFileName);
                  return true;
               }
            });

            break;
         }
         default:
            break;
         }
      }
   }

   // endregion - GridView Listeners
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - MINGridViewDelegate methods

   public void downloadAlbumItem(MINAlbumItem albumItem) {

      // Queues one item's file when it is neither downloaded nor downloading. Offline, a toast
      // explains why. With a blank file name, server URL or device path, a configuration error
      // toast appears. Otherwise the progress is reset, the item is marked queued, its cell is
      // captioned, and the volume is saved.
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

      // only process if item has not been previously downloaded and is not in the middle of a download
      if (!albumItem.itemDownloadedFileSuccessfully && (albumItem.downloadStatus != MINAlbumItem.kDownloadStatus_Downloading)) {

         // check to see if device has network connection
         if (!appConfig.isNetworkReachable()) {

            Context context = MINApplication.getAppContext().getApplicationContext();
            String text = MINMainActivity.getSharedInstance().getString(R.string.network_unreachable);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
         }

         // device has network so queue up the download; also validate some of the metadata
         else {

            String fileName = albumItem.getItemFileSimpleName();
            String fileOnServer = albumItem.getItemFileURLOnServer();
            String fileOnDevice = albumItem.getItemFileURLOnDevice();

            if ((!StringUtils.isNullOrBlank(fileName)) && (!StringUtils.isNullOrBlank(fileOnServer))
                  && (!StringUtils.isNullOrBlank(fileOnDevice))) {

               // set the album item job GUID
               UUID jobGUID = UUID.randomUUID();
               albumItem.jobGUID = jobGUID;
               albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Queued;
               // Progress restarts at 0 because the unknown-size case adds to the stored fraction;
               // without the reset, a retry would continue from the old value.
               albumItem.percentageDownloaded = 0;
               albumItem.percentageDownloadedString = "";

               // create a download job and add it to the queue
               MINDownloadFileJob downloadFileJob = new MINDownloadFileJob(jobGUID, albumItem.itemGUID, fileName,
                     fileOnServer, fileOnDevice);
               Log.d(TAG, ">*> adding job to queue - GUID = " + jobGUID);

               // The job is queued before the caption changes, and both happen on the UI thread,
               // where the progress handlers also run. The queued caption is therefore set before
               // any progress event for the job can redraw the cell.
               addDownloadJobToQueue(downloadFileJob);
               changeAlbumItemNameToQueued(albumItem);

               // write metadata to disk
               currentVolume.writeToDevice();

            }

            // one or more pieces of metadata for the file are invalid
            else {

               // show an error message box to user
               Toast toast = Toast.makeText(getActivity(), R.string.config_file_error, Toast.LENGTH_LONG);
               toast.show();
            }
         }
      }
   }

   /**
    * Opens a downloaded item according to its type; an item not yet downloaded is ignored.
    * fileURLOnDevice is used only for whiteboards, and albumGUID and pageConfigFileName only for
    * photos. The deep-link callers pass null for all three.
    */
   public void showAlbumItem(MINAlbumItem albumItem, String fileURLOnDevice, String albumGUID, String pageConfigFileName) {

      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

      // only process if the download was successful
      if (albumItem.itemDownloadedFileSuccessfully) {

         if (albumItem.itemType.equalsIgnoreCase("TYPE_VIDEO")
               || albumItem.itemType.equalsIgnoreCase("TYPE_AUDIO")) {

            // Video and audio both open the in-app player.
            launchVideoViewer(this, albumItem);
         }

         else if (albumItem.itemType.equalsIgnoreCase("TYPE_PHOTO")) {
            launchPhotoViewer(this, albumItem, albumGUID, pageConfigFileName);
         }

         // launch document viewer
         else if (albumItem.itemType.equalsIgnoreCase("TYPE_PDF")) {
            launchPDFViewer(this, albumItem);
         }

         // launch whiteboard viewer
         else if (albumItem.itemType.equalsIgnoreCase("TYPE_WHITEBOARD")) {

            // The whiteboard returns under WHITEBOARD_REQUEST_CODE, and onActivityResult copies
            // its file over currentFile, which the tap set to this item's file.
            Intent intent = new Intent(getActivity(), MINWhiteboardActivity.class);
            intent.putExtra("WhiteboardURL", fileURLOnDevice);
            intent.putExtra("itemName", albumItem.getItemName());
            this.startActivityForResult(intent, WHITEBOARD_REQUEST_CODE);
         }

         // launch HTML viewer for content versus external site
         else if (albumItem.itemType.equalsIgnoreCase("TYPE_HTML")) {

            // load the HTML file into a web file
            MINPageTypeHTMLFragment fragment = new MINPageTypeHTMLFragment();
            // HTML content and maps open as fragments that replace the content frame and go on the
            // back stack, so Back returns to this grid.
            fragment.albumItem = albumItem;
            fragment.volume = currentVolume;

            // launch the HTML fragment
            this.getFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).addToBackStack(null)
                  .commit();

         }

         // Navigate to page type or site shortcut
         else if (albumItem.itemType.equalsIgnoreCase("TYPE_NAVIGATE_TO_PAGE")) {
            // For navigate-to-page items, itemHTML_URL holds the target page's GUID. countPages
            // counts the pages before the match, so a match on the third page selects index 2;
            // with no match nothing happens.
            String NTPItemGUID = albumItem.itemHTML_URL;
            boolean bFound = false;
            int countPages = 0;
            for (MINPageDefinition pageDefinition : appConfig.currentPageArray) {
               if (pageDefinition.pageGUID.equals(NTPItemGUID)) {
                  bFound = true;
                  break;
               }
               countPages++;
            }
            if (bFound) {
               MINMainActivity.getSharedInstance().onItemSelected(countPages);
            }

         } else if (albumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT")) {
            // populate intent container
            Intent intent;
            // The web view receives the volume file path and item GUID as well as the URL, name
            // and request settings. Its result returns under WEBVIEW_REQUEST_CODE, which has no
            // branch in onActivityResult.
            intent = new Intent(MINMainActivity.getSharedInstance(), MINWebViewActivity.class);
            intent.putExtra("CurrentVolumeFileURLExtra", currentVolume.volumeFileURL);
            intent.putExtra("CurrentItemGUIDExtra", albumItem.itemGUID);
            intent.putExtra("PageNameExtra", albumItem.getItemName());
            intent.putExtra("PageURLExtra", albumItem.itemHTML_URL);
            intent.putExtra("RESTRequestGUID", albumItem.restRequestGUID);
            intent.putExtra("DefaultToDesktopExtra", albumItem.defaultToDesktopSite);

            startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
         }

         // launch map view
         else if (albumItem.itemType.equalsIgnoreCase("TYPE_MAP")) {

            // instantiate the fragment
            MINPageTypeMappingFragment fragment = new MINPageTypeMappingFragment();
            fragment.albumItem = albumItem;

            // launch the Map fragment
            this.getFragmentManager().beginTransaction().replace(R.id.contentFrame, fragment).addToBackStack(null)
                  .commit();

         }

         // broadcast view
         else if (albumItem.itemType.equalsIgnoreCase("TYPE_BROADCAST")) {

            // share the broadcast item - method will automatically launch Intents
            List<MINAlbumItem> albumItemsArray = new ArrayList<MINAlbumItem>();
            // A broadcast is not viewed: tapping it shares it straight away through the chooser.
            albumItemsArray.add(albumItem);
            this.shareAlbumItemList(albumItemsArray);
         }

      }
   }

   /**
    * Static, so any caller can open the details dialog for an item of a given grid fragment, and
    * that fragment becomes the dialog's delegate. The dialog is retained and cannot be cancelled.
    * If edit mode is active, it ends once the dialog is shown.
    */
   public static void launchAlbumItemDetails(MINPageTypeGridFragment pageTypeGridFragment, MINAlbumItem albumItem,
         String pageConfigFileName) {
      FragmentManager fm = MINMainActivity.getSharedInstance().getSupportFragmentManager();

      // create new instance of the item details dialog
      MINAlbumItemDialogFragment fragment = new MINAlbumItemDialogFragment();
      fragment.delegate = pageTypeGridFragment;
      fragment.mItem = albumItem;
      fragment.pageConfigFileName = pageConfigFileName;
      fragment.setRetainInstance(true);
      fragment.setCancelable(false);
      fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

      fragment.show(fm, "AlbumItemDetailsFragment");

      // leave edit mode while the dialog fragment is showing
      if (pageTypeGridFragment.mActionMode != null) {

         // user is done with editing
         pageTypeGridFragment.currentMode = MINPageTypeGridFragment.MODE_STANDARD;

         // clear/unselected all multiple selected items
         pageTypeGridFragment.clearSelectedItems();

         pageTypeGridFragment.mActionMode.finish();
         pageTypeGridFragment.mActionMode = null;
      }

   }

   /**
    * Does nothing when the item has no device path. The player starts without a request code, so
    * nothing returns to onActivityResult. The analytics event is timed and named after the item.
    */
   public static void launchVideoViewer(android.support.v4.app.Fragment parentFragment, MINAlbumItem albumItem) {

      String fileURLOnDevice = albumItem.getItemFileURLOnDevice();
      if (fileURLOnDevice != null) {

         // invoke our own video view activity
         Intent intent = new Intent(MINMainActivity.getSharedInstance(), PlayVideoActivity.class);
         intent.putExtra("path", fileURLOnDevice);
         intent.putExtra("itemName", albumItem.getItemName());
         
         // log the flurry event for video
         WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
         parameters.put("Item Name", albumItem.getItemName());
         parameters.put("Item File Name", albumItem.getItemFileSimpleName());
         MINFlurryAgent.logEvent("Page View - Audio-Video Player - " + albumItem.getItemName(), parameters, true);
         
         parentFragment.startActivity(intent);
      }
   }

   /**
    * Hands the viewer GUIDs and the config file name rather than a path. When its result under
    * PHOTO_VIEWER_REQUEST_CODE reports ImageItemChange "true", the volume is parsed again from
    * disk.
    */
   public static void launchPhotoViewer(android.support.v4.app.Fragment parentFragment, MINAlbumItem albumItem,
         String albumGUID, String pageConfigFileName) {

      // populate intent container
      Intent intent = new Intent(MINMainActivity.getSharedInstance(), MINImageViewerActivity.class);
      intent.putExtra("CurrentItemGUIDExtra", albumItem.itemGUID);
      intent.putExtra("CurrentAlbumGUIDExtra", albumGUID);
      intent.putExtra("PageConfigFileNameExtra", pageConfigFileName);

      // invoked the intent
      parentFragment.startActivityForResult(intent, PHOTO_VIEWER_REQUEST_CODE);
   }

   /**
    * Does nothing without a device path. The path becomes the intent's data URI through Uri.parse,
    * and the server URL and name go in the bundle. Custom-content items also pass the absolute
    * path of their file.
    */
   public static void launchPDFViewer(android.support.v4.app.Fragment parentFragment, MINAlbumItem albumItem) {

      String fileURLOnDevice = albumItem.getItemFileURLOnDevice();
      if (fileURLOnDevice != null) {

         /*
          * APPROACH - Mupdf
          */
         Intent intent = new Intent(MINMainActivity.getSharedInstance(), MuPDFActivity.class);
         Bundle bundle = new Bundle();
         intent.setAction(Intent.ACTION_VIEW);
         Uri fileUrl = Uri.parse(fileURLOnDevice);
         intent.setData(fileUrl);
         bundle.putString("EXTRA_PDF_PATH_ON_SERVER", albumItem.getItemFileURLOnServer());

         // send URL of MINAlbumItem if custom content
         if (albumItem.itemCustomContent) {
            bundle.putString("EXTRA_PDF_PATH_ON_DEVICE", albumItem.getFile().getAbsolutePath());
         }
         bundle.putString("EXTRA_PDF_NAME", albumItem.getItemName());

         intent.putExtras(bundle);
         parentFragment.startActivityForResult(intent, PDF_VIEWER_REQUEST_CODE);

      }
   }

   private void setGridViewShareIntent(List<MINAlbumItem> albumItemsArray) {
      if (mShareActionProvider != null) {
         Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
         shareIntent.setType("*/*");

         List<Uri> imageUris = new ArrayList<Uri>();
         List<String> links = new ArrayList<String>();

         if (albumItemsArray != null) {
            Iterator<MINAlbumItem> it = albumItemsArray.iterator();
            while (it.hasNext()) {
               MINAlbumItem item = it.next();
               if (item.itemCustomContent) {

                  // save item to external storage for sharing via email
                  try {
                     File sd = Environment.getExternalStorageDirectory();

                     if (sd.canWrite() && (item.getItemFileURLOnDevice() != null)
                           && (item.getItemFileSimpleName() != null)) {
                        File currentFile = new File(item.getItemFileURLOnDevice());
                        File backupFile = new File(sd, item.getItemFileSimpleName());
                        if (currentFile.exists()) {
                           FileChannel src = new FileInputStream(currentFile).getChannel();
                           FileChannel dst = new FileOutputStream(backupFile).getChannel();
                           dst.transferFrom(src, 0, src.size());
                           src.close();
                           dst.close();
                           Uri imageUri = Uri.fromFile(backupFile);
                           imageUris.add(imageUri);
                        }
                     }
                  } catch (Exception e) {
                  }

               } else {
                  links.add(getString(R.string.imageViewer_contentText) + item.getItemFileURLOnServer());

               }
            }
         }

         // set the subject from resource file
         shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.gridView_shareSubject));

         // set the text
         String temp = "";
         Iterator<String> stringIt = links.iterator();
         while (stringIt.hasNext()) {
            String link = stringIt.next();
            temp = temp + "\n" + link;
         }

         shareIntent.putExtra(Intent.EXTRA_TEXT, temp);

         // set the uris
         if (imageUris.size() > 0) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) imageUris);
         }

         // update the share intent
         mShareActionProvider.setShareIntent(shareIntent);

         mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
               return false;
            }
         });
      }

   }

   // endregion - MINGridViewDelegate methods
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - Grid initialization

   private void initializeGridView(LayoutInflater inflater, ViewGroup container) {

      // save globals
      mLayoutInflater = inflater;
      mViewGroup = container;

      // The application context kept in mContext is passed to the adapter and to the Dropbox
      // download, where it can outlive the activity.
      this.mContext = this.getActivity().getApplicationContext();
      // Full path of the page's config file inside the current market directory, handed to the
      // adapter. The photo viewer result and refreshItem build the same path to parse the volume
      // again.
      String configFilePath = MINFileUtils.stringByAppendingPathComponent(
            MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, this.pageDefinition.pageConfigFileName);
      currentVolume = this.pageDefinition.getVolume();

      // launch a deep linked item
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      boolean bMatchFound = false;
      // When the app was opened for a specific item, the first item whose GUID matches (ignoring
      // case) is handled here. If it is downloaded or downloading, it is opened and
      // defaultItemGUID is cleared; otherwise it is queued. In the queued case the GUID stays set,
      // so updateDownloadStatusFinished opens the item once its download finishes.
      if (!StringUtils.isNullOrBlank(appConfig.defaultItemGUID)) {

         // loop through every item to find the selected item
         for (MINAlbum album : currentVolume.albumsArray) {
            for (MINAlbumItem albumItem : album.albumItemsArray) {

               // found match - download/launch item and break out of the loop
               if (albumItem.itemGUID.equalsIgnoreCase(appConfig.defaultItemGUID)) {

                  // if the file hasn't been downloaded, queue it up and download the file; otherwise present it
                  if (albumItem.itemDownloadedFileSuccessfully || (albumItem.downloadStatus == MINAlbumItem.kDownloadStatus_Downloading)) {
                     appConfig.defaultItemGUID = null;
                     // Called with null extras, so a deep-linked whiteboard opens without a file
                     // path and a photo without an album GUID.
                     this.showAlbumItem(albumItem, null, null, null);
                  } else {
                     this.downloadAlbumItem(albumItem);
                  }
                  bMatchFound = true;
                  break;
               }
            }

            // break out if we found the current albumItem
            if (bMatchFound) {
               break;
            }
         }
      }

      final GridView scrollView = gridView;
      gridView.setOnDragListener(new View.OnDragListener() {
         @Override
         public boolean onDrag(View v, DragEvent event) {

            // Drag auto-scroll: within 35 px of the bottom or top, a thread scrolls 10 px every
            // 100 ms until the drag leaves that band, drops, ends or exits. For example, on a grid
            // 800 px high, y above 765 scrolls down and y at or below 35 scrolls up.
            final int topScroll = 35;
            final int amountToScroll = 5;
            final int scrollSpeed = 100;

            GridView gView = (GridView) v;
            if (event.getAction() == DragEvent.ACTION_DROP) {
               isDragging = false;
            }

            // scroll the grid while an item is dragged near the bottom or top edge
            if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
               float y = event.getY();

               // Every location event inside an edge band interrupts the previous thread and
               // starts a fresh one. The interrupt wakes the old thread from its sleep and it
               // returns, leaving the newest thread to do the scrolling.
               if (gView.getMeasuredHeight() < (y + topScroll)) {
                  scrollTo = gView.getScrollY() + amountToScroll;
                  isDragging = false;
                  if (thread != null) {
                     thread.interrupt();
                  }
                  isDragging = true;
                  thread = new Thread(new Runnable() {
                     public void run() {
                        while (isDragging) {
                           MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {

                              @TargetApi(19)
                              @Override
                              public void run() {
                                 // scrollListBy exists from API level 19, which the annotation
                                 // declares. The call is posted to the UI thread from the
                                 // scrolling thread.
                                 scrollView.scrollListBy(amountToScroll * 2);
                              }
                           });
                           scrollTo += (amountToScroll);
                           try {
                              Thread.sleep(scrollSpeed);
                           } catch (Exception e) {
                              // interrupted by a newer drag event: this thread ends
                              return;
                           }
                        }
                     }
                  });
                  thread.start();
               } else if (y <= topScroll) {
                  scrollTo = gView.getScrollY() - amountToScroll;
                  isDragging = false;
                  if (thread != null) {
                     thread.interrupt();
                  }
                  thread = null;
                  isDragging = true;
                  thread = new Thread(new Runnable() {
                     public void run() {
                        while (isDragging) {
                           MINMainActivity.getSharedInstance().runOnUiThread(new Runnable() {

                              @TargetApi(19)
                              @Override
                              public void run() {
                                 scrollView.scrollListBy(-amountToScroll * 2);
                              }
                           });
                           scrollTo -= (amountToScroll);
                           try {
                              Thread.sleep(scrollSpeed);
                           } catch (Exception e) {
                              // interrupted by a newer drag event: this thread ends
                              return;
                           }
                        }
                     }
                  });
                  thread.start();
               } else {
                  // Back in the middle band, scrolling stops and the thread reference is dropped.
                  isDragging = false;
                  if (thread != null) {
                     thread.interrupt();
                  }
                  thread = null;
               }
            }
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED ||
                  event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
               isDragging = false;
            }
            return true;
         }
      });

      // The adapter receives the volume, this fragment, the activity, the page definition and the
      // config path. reloadView later repoints its mVolume and mItems whenever currentVolume is
      // replaced.
      gridView.setAdapter(new StickyGridHeadersSimpleArrayAdapter<MINAlbum>(this.mContext, currentVolume, this,
            MINPageTypeGridFragment.this.getActivity(), this.pageDefinition, configFilePath));
      gridView.setColumnWidth(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().cellWidth);
      // Album headers scroll with the items instead of sticking to the top.
      gridView.setAreHeadersSticky(false);

      // Must come after setAdapter, because setGridViewListeners reads the adapter and sets
      // nothing when it is empty.
      this.setGridViewListeners(gridView);

      gridView.setBackgroundColor(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().gvBackgroundColor);

   }

   /**
    * Starts an activity for this fragment's result while recording where the result must land. The
    * CurrentPath, CurrentThumbPath, PhotoUri and AlbumIndex extras, when present, overwrite the
    * matching fields first. Absent extras keep the old values, so a result can use fields left
    * over from an earlier tap.
    */
   public void LaunchIntent(Intent newIntent, int requestCode) {
      String fileCurrent = newIntent.getStringExtra("CurrentPath");
      if (fileCurrent != null) {
         this.currentFile = new File(newIntent.getStringExtra("CurrentPath"));
      }

      String thumbnailCurrent = newIntent.getStringExtra("CurrentThumbPath");
      if (thumbnailCurrent != null) {
         this.currentThumbnail = new File(newIntent.getStringExtra("CurrentThumbPath"));
      }

      Parcelable uriCurrent = newIntent.getParcelableExtra("PhotoUri");
      if (uriCurrent != null) {
         this.photoUri = (Uri) newIntent.getParcelableExtra("PhotoUri");
      }

      if (newIntent.hasExtra("AlbumIndex")) {
         this.currentAlbumIndex = newIntent.getIntExtra("AlbumIndex", 0);
      }
      startActivityForResult(newIntent, requestCode);

   }

   // endregion - Grid initialization
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - Event inbound and outbound logic

   // Only call from within main thread
   private void changeAlbumItemNameToQueued(MINAlbumItem albumItem) {

      // Gives the queued caption to the first visible cell whose GridState item has the same GUID.
      // Cells not on screen are left as they are.
      for (View itemView : gridView.getTouchables()) {
         StickyGridHeadersSimpleArrayAdapter.GridItemViews gridItemViews = (StickyGridHeadersSimpleArrayAdapter.GridItemViews) itemView
               .getTag(R.string.GridViews);
         if (gridItemViews == null)
            continue;
         TextView captionTextView = gridItemViews.captionTextView;
         if (captionTextView == null)
            continue;

         GridViewState state = (GridViewState) itemView.getTag(R.string.GridState);
         MINAlbumItem cellItem = state.item;
         if ((cellItem != null) && (cellItem.itemGUID.equals(albumItem.itemGUID))) {
            captionTextView.setText(R.string.queued_for_download);
            break;
         }
      }
   }

   private void registerForDownloadEvents() {
      // isRegistered prevents a second registration, which the event bus would reject when a
      // retained fragment attaches again.
      if (!EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().register(this);
      }
   }

   private void unRegisterForDownloadEvents() {
      EventBus.getDefault().unregister(this);
   }

   /**
    * Hands the job to the shared queue, then records its GUID and the count under the lock. If
    * addJob is interrupted, the exception skips both updates, so the set and the counter still
    * describe only jobs that were actually queued.
    */
   private void addDownloadJobToQueue(MINDownloadFileJob downloadFileJob) {

      Log.d(TAG, ">*> addDownloadJobToQueue: " + downloadFileJob.fileName);
      try {
         synchronized (downloadSyncObject) {
            MINGridViewDownloadJobQueue.getSharedInstance().addJob(downloadFileJob);
            this.downloadJobGUIDSet.add(downloadFileJob.jobGUID);
            this.jobQueueCounter++;
         }
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   // region - Event Bus outbound Download events

   public void onEventMainThread(EventFileDownloadStarted event) {
      // Started events are only logged; the cell changes with the first progress event.
      synchronized (downloadSyncObject) {

         if (this.downloadJobGUIDSet.contains(event.downloadFileJob.jobGUID)) {
            Log.d(TAG,
                  ">*> GridView Download Job STARTED - GUID: " + event.downloadFileJob.jobGUID + "    FileOnServer: "
                        + event.downloadFileJob.fileOnServer + "    FileOnDevice: " + event.downloadFileJob.fileOnDevice);
         }
      }

   } // end onEventMainThread

   public void onEventMainThread(EventFileDownloadProgress event) {
      synchronized (downloadSyncObject) {
         // Progress for this fragment's jobs goes to updateDownloadStatusProgress; progress for
         // other jobs is ignored.
         if (this.downloadJobGUIDSet.contains(event.downloadFileJob.jobGUID)) {
            updateDownloadStatusProgress(event);
         }
      }

   } // end onEventMainThread

   public void onEventMainThread(EventFileDownloadFinished event) {
      synchronized (downloadSyncObject) {
         if (this.downloadJobGUIDSet.contains(event.downloadFileJob.jobGUID)) {
            // Removing the GUID means a second finish event for the same job is ignored and cannot
            // decrement the counter again. The same holds for a finish event that arrives after a
            // failed progress event has already counted the job off.
            this.jobQueueCounter--;
            this.downloadJobGUIDSet.remove(event.downloadFileJob.jobGUID);
            updateDownloadStatusFinished(event);
            Log.d(TAG,
                  ">*> GridView Download Job FINISHED - GUID: " + event.downloadFileJob.jobGUID + "    FileOnServer: "
                        + event.downloadFileJob.fileOnServer + "    FileOnDevice: " + event.downloadFileJob.fileOnDevice);
         }

      }
   }

   // endregion - Event Bus Download events

   private void updateDownloadStatusProgress(EventFileDownloadProgress event) {
      // Visible cells are matched by job GUID or by item GUID, so every visible cell for the same
      // item shows the progress. Cells without view tags or a type watermark are skipped.
      for (View itemView : gridView.getTouchables()) {
         StickyGridHeadersSimpleArrayAdapter.GridItemViews gridItemViews = (StickyGridHeadersSimpleArrayAdapter.GridItemViews) itemView
               .getTag(R.string.GridViews);
         if (gridItemViews == null)
            continue;
         ImageView watermarkView = gridItemViews.itemTypeWatermark;
         ImageView imageView = gridItemViews.thumbnailImageView;
         ProgressBar progressView = gridItemViews.progressBar;
         ImageView downloadingView = gridItemViews.downloadWatermark;
         TextView captionTextView = gridItemViews.captionTextView;
         if (watermarkView != null) {

            GridViewState state = (GridViewState) itemView.getTag(R.string.GridState);
            MINAlbumItem albumItem = state.item;
            if ((albumItem != null)
                  && ((event.downloadFileJob.jobGUID.equals(albumItem.jobGUID)) || (event.downloadFileJob.itemGUID
                        .equals(albumItem.itemGUID)))) {

               Log.d(TAG, ">*> UPDATE downloadFileJob.jobGUID = " + event.downloadFileJob.jobGUID + "     albumItem.jobGUID = "
                     + albumItem.jobGUID);
               Log.d(TAG, ">*> UPDATE downloadFileJob.itemGUID = " + event.downloadFileJob.itemGUID
                     + "     albumItem.itemGUID = " + albumItem.itemGUID);
               if (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_DOWNLOADING) {

                  String label;
                  // With an unknown total (-1), the stored fraction creeps up by 0.0005 per event
                  // and stops at 0.9. Starting from 0, it takes 1,800 events to reach the cap, and
                  // the label never passes 90%.
                  if (event.downloadFileJob.bytes_total == -1) {
                     // total size is unknown; creep the progress up to at most 90%
                     float progress = albumItem.percentageDownloaded + .0005f;
                     if (progress >= .9f) {
                        progress = .9f;
                     }
                     int intProgress = (int)(progress*100);
                     label = "" + intProgress + "% " + getString(R.string.downloaded);
                     albumItem.percentageDownloaded = progress;
                     albumItem.percentageDownloadedString = label;
                     Log.d(TAG, ">*> GridView Download Job PROGRESS (" + intProgress + "%): " + event.downloadFileJob.fileName);
                  } else {

                     // With a known total, the label shows whole percent of the total in
                     // megabytes, using 1,000,000 bytes per MB and truncating both numbers. For
                     // example, 3,500,000 of 7,000,000 bytes reads "50% of 7 MB".
                     long totalMB = event.downloadFileJob.bytes_total / 1000000;
                     String totalMBString = Long.toString(totalMB);
                     float progress = ((float) event.downloadFileJob.bytes_downloaded / (float) event.downloadFileJob.bytes_total);
                     if (progress >= 1.0f) {
                        progress = 1.0f;
                     }
                     int intProgress = (int)(progress*100);
                     label = "" + intProgress + "% of " + totalMBString + " MB";
                     albumItem.percentageDownloaded = progress;
                     albumItem.percentageDownloadedString = label;
                     Log.d(TAG, ">*> GridView Download Job PROGRESS (" + intProgress + "%): " + event.downloadFileJob.fileName);
                     
                  }
                  
                  // The bar's value is computed separately, as a whole percent in long arithmetic;
                  // for example, 250 of 1,000 bytes gives 25.
                  long dl_progress = (event.downloadFileJob.bytes_downloaded * 100 / event.downloadFileJob.bytes_total);
                  captionTextView.setText(label);
                  progressView.setProgress((int) dl_progress);
                  progressView.setVisibility(View.VISIBLE);
                  imageView.setAlpha(0.5f);
                  downloadingView.setVisibility(View.GONE);
                  progressView.setIndeterminate(false);

               } else if (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FAILED) {

                  // A failed job shows the download watermark again and leaves the item neither
                  // downloaded nor in progress, so the next tap queues it again. The volume is
                  // saved.
                  albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_None;
                  albumItem.itemDownloadedFileSuccessfully = false;
                  progressView.setVisibility(View.INVISIBLE);
                  imageView.setAlpha(0.5f);
                  downloadingView.setVisibility(View.VISIBLE);
                  progressView.setIndeterminate(false);
                  currentVolume.writeToDevice();

                  // The finish event of this job is then ignored, so the job is counted off here.
                  if (downloadJobGUIDSet.remove(event.downloadFileJob.jobGUID)) {
                     jobQueueCounter--;
                  }
                  Log.d(TAG,
                        ">*> GridView Download Job FAILURE - GUID: " + event.downloadFileJob.jobGUID + "    FileOnServer: "
                              + event.downloadFileJob.fileOnServer + "    FileOnDevice: " + event.downloadFileJob.fileOnDevice);

               }

               itemView.requestLayout();
            }
         }
      }
   }

   // Only occurs on main thread
   private void updateDownloadStatusFinished(EventFileDownloadFinished event) {
      // On success, the matched cells get the item name back as their caption, full opacity and
      // the options icon. Every item in the volume with the same file simple name is also marked
      // downloaded.
      for (View itemView : gridView.getTouchables()) {
         StickyGridHeadersSimpleArrayAdapter.GridItemViews gridItemViews = (StickyGridHeadersSimpleArrayAdapter.GridItemViews) itemView
               .getTag(R.string.GridViews);
         if (gridItemViews == null)
            continue;
         ImageView watermarkView = gridItemViews.itemTypeWatermark;
         ImageView imageView = gridItemViews.thumbnailImageView;
         ProgressBar progressView = gridItemViews.progressBar;
         ImageView downloadingView = gridItemViews.downloadWatermark;
         TextView captionTextView = gridItemViews.captionTextView;
         ImageButton optionButton = gridItemViews.optionButton;
         if (watermarkView != null) {

            GridViewState state = (GridViewState) itemView.getTag(R.string.GridState);
            MINAlbumItem albumItem = state.item;
            if ((albumItem != null)
                  && ((event.downloadFileJob.jobGUID.equals(albumItem.jobGUID)) || (event.downloadFileJob.itemGUID
                        .equals(albumItem.itemGUID)))) {

               Log.d(TAG, ">*> FINISHED downloadFileJob.jobGUID = " + event.downloadFileJob.jobGUID + "     albumItem.jobGUID = "
                     + albumItem.jobGUID);
               Log.d(TAG, ">*> FINISHED downloadFileJob.itemGUID = " + event.downloadFileJob.itemGUID
                     + "     albumItem.itemGUID = " + albumItem.itemGUID);
               if (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FINISHED) {
                  captionTextView.setText(albumItem.getItemName());
                  albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_None;
                  albumItem.itemDownloadedFileSuccessfully = true;
                  progressView.setVisibility(View.INVISIBLE);
                  imageView.setAlpha(1.0f);
                  downloadingView.setVisibility(View.GONE);
                  progressView.setIndeterminate(false);
                  optionButton.setImageDrawable(MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().gvCellButton_Options);
                  Log.d(TAG,
                        ">*> GridView Download Job FINISHED - GUID: " + event.downloadFileJob.jobGUID + "    FileOnServer: "
                              + event.downloadFileJob.fileOnServer + "    FileOnDevice: " + event.downloadFileJob.fileOnDevice);

                  // mark every item sharing the same file as downloaded
                  boolean bItemsUpdated = false;
                  for (MINAlbum tmpAlbum : this.currentVolume.albumsArray) {
                     for (MINAlbumItem tmpItem : tmpAlbum.albumItemsArray) {
                        if (tmpItem.getItemFileSimpleName().equals(albumItem.getItemFileSimpleName())) {
                           tmpItem.downloadStatus = MINAlbumItem.kDownloadStatus_None;
                           tmpItem.itemDownloadedFileSuccessfully = true;
                           bItemsUpdated = true;
                        }
                     }
                  }

                  // redraw the grid if items were updated
                  if (bItemsUpdated) {
                     // invalidate is for the UI thread and postInvalidate for any other thread.
                     // The event handlers run on the main thread, so calls from them take the
                     // first branch.
                     if (Looper.myLooper() == Looper.getMainLooper()) {
                        this.gridView.invalidate();
                     } else {
                        this.gridView.postInvalidate();
                     }
                  }

                  // write changes to disk
                  this.currentVolume.writeToDevice();

                  // if the item is a default item, immediately launch item
                  if (!StringUtils.isNullOrBlank(MINAppConfiguration.getSharedInstance().defaultItemGUID)) {

                     // While defaultItemGUID is set, the item of this finished job is opened, and
                     // the GUID is cleared first so a deep link opens only once. The grid is
                     // reloaded before the item is shown.
                     MINAppConfiguration.getSharedInstance().defaultItemGUID = null;

                     // reload the view
                     this.reloadView();

                     // present the album item
                     this.showAlbumItem(albumItem, null, null, null);
                  }

               } else if (event.downloadFileJob.jobStatus == MINDownloadFileJob.JobStatus.STATUS_FAILED) {
                  // Failure reported by the finish event applies the same reset as a failed
                  // progress event, so a tap can queue the item again.
                  albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_None;
                  albumItem.itemDownloadedFileSuccessfully = false;
                  progressView.setVisibility(View.INVISIBLE);
                  imageView.setAlpha(0.5f);
                  downloadingView.setVisibility(View.VISIBLE);
                  progressView.setIndeterminate(false);
                  currentVolume.writeToDevice();

                  Log.d(TAG,
                        ">*> GridView Download Job FAILURE - GUID: " + event.downloadFileJob.jobGUID + "    FileOnServer: "
                              + event.downloadFileJob.fileOnServer + "    FileOnDevice: " + event.downloadFileJob.fileOnDevice);

               }

               itemView.requestLayout();
            }
         }
      }
   }

   // endregion - Event inbound and outbound logic
   // ***********************************************************************************************

   // Each fragment is responsible for implementing their own onActivityResult method
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      // Whiteboard, video and photo results write into currentFile and currentThumbnail and add to
      // the album at currentAlbumIndex, so those fields must describe the launch that produced the
      // result.
      super.onActivityResult(requestCode, resultCode, data);

      // WhiteboardCameraViewer
      if (requestCode == WHITEBOARD_REQUEST_CODE) {
         if (resultCode == Activity.RESULT_OK) {

            // The returned file is copied over currentFile, and a PNG thumbnail of cell size is
            // written to currentThumbnail. Only a new whiteboard adds an item; an edited one just
            // has its file and thumbnail replaced before the save and reload.
            String whiteboardURL = data.getStringExtra("WhiteboardURL");
            boolean bNewWhiteboard = data.getBooleanExtra("WhiteboardNew", false);
            File myFile = new File(whiteboardURL);
            Bitmap thumbnail;
            if (myFile.exists()) {
               LoadData.CopyFileToFile(myFile, this.currentFile);
               Bitmap bitmap = BitmapFactory.decodeFile(this.currentFile.getAbsolutePath());
               // extractThumbnail scales and centre-crops the bitmap to the style template's cell
               // width and height, and returns null when decoding failed.
               thumbnail = ThumbnailUtils.extractThumbnail(bitmap, MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().cellWidth, MINAppConfiguration
                     .getSharedInstance().getCurrentStyleTemplate().cellHeight);
               if (thumbnail != null) {
                  FileOutputStream out = null;
                  try {
                     out = new FileOutputStream(this.currentThumbnail);
                     thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                  } catch (FileNotFoundException e) {
                     e.printStackTrace();
                  } finally {
                     try {
                        if (out != null) {
                           out.flush();
                           out.close();
                        }
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  }
               }

               if (bNewWhiteboard) {
                  Uri fileUri = Uri.fromFile(this.currentFile);
                  String whiteboardName = fileUri.getLastPathSegment();

                  // remove the file extension
                  int lastIndex = whiteboardName.lastIndexOf('.');
                  // The name drops the extension; for example, "board_12.png" becomes "board_12".
                  // The GUID is then taken from the item's simple file name.
                  whiteboardName = whiteboardName.substring(0, lastIndex);

                  MINAlbumItem newAlbumItem = new MINAlbumItem();
                  newAlbumItem.itemType = "TYPE_WHITEBOARD";
                  newAlbumItem.itemDownloadedFileSuccessfully = true;
                  newAlbumItem.itemDownloadedThumbnailSuccessfully = true;
                  newAlbumItem.itemCustomContent = true;
                  newAlbumItem.setItemFileName(this.currentFile.getName());
                  newAlbumItem.setItemName(whiteboardName);
                  if (thumbnail != null) {
                     Uri thumbUri = Uri.fromFile(this.currentThumbnail);
                     newAlbumItem.setItemThumbnailImageName(thumbUri.getLastPathSegment());
                  }
                  newAlbumItem.itemGUID = newAlbumItem.getItemFileSimpleName();

                  // A new whiteboard goes to the end of the album at currentAlbumIndex.
                  this.currentVolume.albumsArray.get(this.currentAlbumIndex).albumItemsArray.add(newAlbumItem);
               }

               // write metadata to disk
               currentVolume.writeToDevice();
               this.reloadView();
            }
         }
      }

      // PhotoViewer
      else if (requestCode == PHOTO_VIEWER_REQUEST_CODE) {
         if (resultCode == Activity.RESULT_OK) {
            String itemChanges = data.getStringExtra("ImageItemChange");
            // When a change is reported, the volume is parsed again from the page's config file,
            // stored on pageDefinition and shown. A JSON error keeps the old volume.
            if (itemChanges.equalsIgnoreCase("true")) {

               try {
                  String fullPath = MINFileUtils.stringByAppendingPathComponent(
                        MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, this.pageDefinition.pageConfigFileName);
                  File file = new File(fullPath);
                  MINVolume updatedVolume = new MINVolume(file);

                  // Save new volume and reload
                  currentVolume = updatedVolume;
                  this.pageDefinition.setVolume(currentVolume);
                  this.reloadView();

               } catch (JSONException e) {
                  e.printStackTrace();
               }
            }
         }
      }

      // ImportPictureFromCameraRoll
      if (requestCode == IMPORT_PHOTO_REQUEST_CODE) {
         if (resultCode == Activity.RESULT_OK) {

            // show the progress dialog and copy the file and thumbnail on a background thread
            final ProgressDialog progress;
            // Copying and thumbnail creation run on a worker thread behind an indeterminate
            // dialog. The handler is created along with the Runnable, here on the UI thread, so
            // its toast appears on that thread.
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.PageDefinitionDetailFrag_importing_photo));
            progress.show();

            Thread importThread = new Thread(new Runnable() {

               // Only the failure text produces a toast; the success message sent at the end
               // arrives and is ignored.
               private final Handler handler = new Handler() {
                  @Override
                  public void handleMessage(Message msg) {
                     String aResponse = msg.getData().getString("message");
                     if ((null != aResponse)) {
                        // Import failed; tell the user the file type is incompatible
                        if (aResponse.equalsIgnoreCase(getString(R.string.PageDefinitionDetailFrag_import_failure))) {
                           Context context = getActivity();
                           Toast mtoast = Toast.makeText(context, R.string.PageDefinitionDetailFrag_incompatible_file_type, Toast.LENGTH_LONG);
                           mtoast.show();
                        }
                     }
                  }
               };

               public void run() {

                  try {

                     Uri photoUri = data.getData();

                     /** FILE EXTENSION CHECK **/
                     String photoName = FilenameUtils.getName(dumpImageMetaData(photoUri));
                     MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                     int lastIndex = photoName.lastIndexOf('.');
                     String extension = photoName.substring(lastIndex + 1, photoName.length());
                     String nameWithoutExtension = photoName.substring(0, lastIndex);
                     String thumbName = nameWithoutExtension + "_thumb.jpg";

                     // only jpg, jpeg, png and bmp files can be imported
                     if ((!extension.equalsIgnoreCase("jpg")) && (!extension.equalsIgnoreCase("jpeg"))
                           && (!extension.equalsIgnoreCase("png"))
                           && (!extension.equalsIgnoreCase("bmp"))) {

                        // Import has failed, send message to be displayed
                        threadMsg(getString(R.string.PageDefinitionDetailFrag_import_failure));
                        // The early return skips the final dismissal and the success message, so
                        // the dialog is dismissed here.
                        if (progress.isShowing()) {
                           progress.dismiss();
                        }

                        return;
                     }

                     try {
                        // The file is copied in 1 KB chunks into the market's custom content
                        // directory under its display name, overwriting any file of that name.
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(photoUri);
                        File metaFile = new File(appConfig.currentMarketCustomContentOnDevice, photoName);
                        FileOutputStream fileOutputStream = new FileOutputStream(metaFile);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buf)) > 0) {
                           fileOutputStream.write(buf, 0, len);
                        }

                        inputStream.close();
                        fileOutputStream.close();

                        // sanity check -- must exist
                        if ((metaFile.exists()) && (metaFile.length() > 0)) {

                           // Only a copy that exists and is not empty becomes an item; its
                           // thumbnail is a cell-sized JPEG in the same directory.
                           Bitmap bitmap = BitmapFactory.decodeFile(metaFile.getAbsolutePath());
                           Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, MINAppConfiguration.getSharedInstance()
                                 .getCurrentStyleTemplate().cellWidth, MINAppConfiguration.getSharedInstance().getCurrentStyleTemplate().cellHeight);
                           if (thumbnail != null) {
                              FileOutputStream out = null;
                              try {
                                 File imageThumb = new File(appConfig.currentMarketCustomContentOnDevice, thumbName);
                                 out = new FileOutputStream(imageThumb);
                                 thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                              } catch (FileNotFoundException e) {
                                 e.printStackTrace();
                              } finally {
                                 try {
                                    if (out != null) {
                                       out.flush();
                                       out.close();
                                    }
                                 } catch (IOException e) {
                                    e.printStackTrace();
                                 }
                              }
                           }

                           MINAlbumItem newAlbumItem = new MINAlbumItem();
                           newAlbumItem.itemType = "TYPE_PHOTO";
                           newAlbumItem.itemDownloadedFileSuccessfully = true;
                           newAlbumItem.itemDownloadedThumbnailSuccessfully = true;
                           newAlbumItem.itemCustomContent = true;
                           newAlbumItem.setItemFileName(photoName);
                           newAlbumItem.setItemName(nameWithoutExtension);
                           newAlbumItem.setItemThumbnailImageName(thumbName);
                           // The display name serves as both the item GUID and the file name.
                           newAlbumItem.itemGUID = photoName;


                           // The item is appended to the album at currentAlbumIndex from the
                           // worker thread, and then the volume is saved; reloadView posts the
                           // redraw to the UI thread.
                           currentVolume.albumsArray.get(currentAlbumIndex).albumItemsArray.add(newAlbumItem);

                           // Flurry call
                           WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
                           parameters.put("Import Status", "Number of Items Imported: " + 1);
                           // Ends the timed camera-roll import event, reporting one imported item.
                           MINFlurryAgent.endTimedEvent("Page View - Camera Roll Import", parameters);

                           currentVolume.writeToDevice();

                           reloadView();
                        } else {
                           Log.d(TAG, "File was not copied correctly");
                        }

                     } catch (FileNotFoundException e) {
                        e.printStackTrace();
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  } catch (final Throwable t) {
                     Log.d(TAG, t.toString());
                  }

                  // Reached after a successful import, a failed copy or any exception. Each case
                  // then sends the success text, which the handler does not act on.
                  if (progress.isShowing()) {
                     progress.dismiss();
                  }

                  // Import did not fail, send message
                  threadMsg(getString(R.string.PageDefinitionDetailFrag_import_success));
               }

               private void threadMsg(String msg) {

                  // Messages go through the handler, which runs on the UI thread, so the toast is
                  // never shown from the worker. Empty text is not sent.
                  if (!msg.equals(null) && !msg.equals("")) {
                     Message msgObj = handler.obtainMessage();
                     Bundle b = new Bundle();
                     b.putString("message", msg);
                     msgObj.setData(b);
                     handler.sendMessage(msgObj);
                  }
               }

            });
            importThread.start();

         } else {
            // A cancelled pick ends the timed import event with a cancelled status.
            WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
            parameters.put("Import Status", "Cancelled Import");
            MINFlurryAgent.endTimedEvent("Page View - Camera Roll Import", parameters);
         }
      }

      // ImportVideoFromCameraRoll
      if (requestCode == IMPORT_VIDEO_REQUEST_CODE) {
         if (resultCode == Activity.RESULT_OK) {

            // show the progress dialog and copy the file and thumbnail on a background thread
            final ProgressDialog progress;
            progress = new ProgressDialog(getActivity());
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.PageDefinitionDetailFrag_importing_video));
            progress.show();
            Thread importThread = new Thread(new Runnable() {


               private final Handler handler = new Handler() {
                  @Override
                  public void handleMessage(Message msg) {
                     String aResponse = msg.getData().getString("message");
                     if ((null != aResponse)) {
                        // Import failed; tell the user the file type is incompatible
                        if (aResponse.equalsIgnoreCase(getString(R.string.PageDefinitionDetailFrag_import_failure))) {
                           Context context = getActivity();
                           Toast mtoast = Toast.makeText(context, R.string.PageDefinitionDetailFrag_incompatible_file_type, Toast.LENGTH_LONG);
                           mtoast.show();
                        }
                     }
                  }
               };

               public void run() {

                  try {
                     // Same flow as the photo import, with three differences: only mp4 is
                     // accepted, the thumbnail comes from createVideoThumbnail at MINI_KIND, and
                     // itemDownloadedThumbnailSuccessfully is left unset.
                     Uri videoUri = data.getData();
                     String videoName = FilenameUtils.getName(dumpImageMetaData(videoUri));
                     MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                     int lastIndex = videoName.lastIndexOf('.');
                     String extension = videoName.substring(lastIndex + 1, videoName.length());
                     String nameWithoutExtension = videoName.substring(0, lastIndex);
                     String thumbName = nameWithoutExtension + "_thumb.jpg";

                     if (!extension.equalsIgnoreCase("mp4")) {

                        // Import has failed, send message to be displayed
                        threadMsg(getString(R.string.PageDefinitionDetailFrag_import_failure));
                        if (progress.isShowing()) {
                           progress.dismiss();
                        }

                        return;
                     }

                     try {
                        InputStream inputStream = getActivity().getContentResolver().openInputStream(videoUri);
                        File metaFile = new File(appConfig.currentMarketCustomContentOnDevice, videoName);
                        FileOutputStream fileOutputStream = new FileOutputStream(metaFile);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = inputStream.read(buf)) > 0) {
                           fileOutputStream.write(buf, 0, len);
                        }

                        inputStream.close();
                        fileOutputStream.close();

                        // sanity check -- must exist
                        if ((metaFile.exists()) && (metaFile.length() > 0)) {

                           Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(metaFile.getAbsolutePath(),
                                 MediaStore.Images.Thumbnails.MINI_KIND);
                           if (bitmap != null) {
                              FileOutputStream out = null;
                              try {
                                 File videoThumb = new File(appConfig.currentMarketCustomContentOnDevice, thumbName);
                                 out = new FileOutputStream(videoThumb);
                                 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                              } catch (FileNotFoundException e) {
                                 e.printStackTrace();
                              } finally {
                                 try {
                                    if (out != null) {
                                       out.flush();
                                       out.close();
                                    }
                                 } catch (IOException e) {
                                    e.printStackTrace();
                                 }
                              }
                           }

                           MINAlbumItem newAlbumItem = new MINAlbumItem();
                           newAlbumItem.itemType = "TYPE_VIDEO";
                           newAlbumItem.itemDownloadedFileSuccessfully = true;
                           newAlbumItem.itemCustomContent = true;
                           newAlbumItem.setItemFileName(videoName);
                           newAlbumItem.setItemName(nameWithoutExtension);
                           newAlbumItem.setItemThumbnailImageName(thumbName);
                           newAlbumItem.itemGUID = videoName;

                           currentVolume.albumsArray.get(currentAlbumIndex).albumItemsArray.add(newAlbumItem);

                           // Flurry call
                           WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
                           parameters.put("Import Status", "Number of Items Imported: " + 1);
                           MINFlurryAgent.endTimedEvent("Page View - Camera Roll Import", parameters);

                           currentVolume.writeToDevice();

                           reloadView();
                        } else {
                           Log.d(TAG, "File was not copied correctly");
                        }

                     } catch (FileNotFoundException e) {
                        e.printStackTrace();
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  } catch (final Throwable t) {
                     Log.d(TAG, t.toString());
                  }

                  if (progress.isShowing()) {
                     progress.dismiss();
                  }

                  // Import did not fail, send message
                  threadMsg(getString(R.string.PageDefinitionDetailFrag_import_success));
               }

               private void threadMsg(String msg) {

                  if (!msg.equals(null) && !msg.equals("")) {
                     Message msgObj = handler.obtainMessage();
                     Bundle b = new Bundle();
                     b.putString("message", msg);
                     msgObj.setData(b);
                     handler.sendMessage(msgObj);
                  }
               }

            });
            importThread.start();

         } else {
            WeakHashMap<String, String> parameters = new WeakHashMap<String, String>();
            parameters.put("Import Status", "Cancelled Import");
            MINFlurryAgent.endTimedEvent("Page View - Camera Roll Import", parameters);
         }

      }

      // AlbumDetailsFragment
      if (requestCode == ALBUM_REQUEST_CODE) {
         if (resultCode == Activity.RESULT_OK) {
            String album = data.getStringExtra("Album");
            try {
               // Parses the returned album JSON into a new MINAlbum with an empty item list and
               // redraws the view; any parse error is ignored.
               new MINAlbum(new JSONObject(album)).albumItemsArray = new ArrayList<MINAlbumItem>();
               getView().invalidate();

            } catch (Exception e) {
            }
         }
      }

      // record video
      else if (requestCode == VIDEO_REQUEST_CODE) {
         if (resultCode == Activity.RESULT_OK) {
            // The camera wrote to the EXTRA_OUTPUT file: the root of external storage under the
            // name chosen for currentFile.
            String videoPath = new File(Environment.getExternalStorageDirectory(), this.currentFile.getName()).getPath();
            File myFile = new File(videoPath);
            if (myFile.exists()) {
               // The thumbnail is made from the camera file before that file is deleted below; the
               // copy in currentFile then becomes the new item.
               LoadData.CopyFileToFile(myFile, this.currentFile);
               Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
               if (thumbnail != null) {
                  FileOutputStream out = null;
                  try {
                     out = new FileOutputStream(this.currentThumbnail);
                     thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                  } catch (FileNotFoundException e) {
                     e.printStackTrace();
                  } finally {
                     try {
                        if (out != null) {
                           out.flush();
                           out.close();
                        }
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  }
               }

               // delete the camera video
               myFile.delete();

               Uri fileUri = Uri.fromFile(this.currentFile);
               String filename = fileUri.getLastPathSegment();

               // remove the file extension
               int lastIndex = filename.lastIndexOf('.');
               // The item name is the file name without its extension; for example, "VID_3.mp4"
               // becomes "VID_3". The file name and GUID keep the full name.
               filename = filename.substring(0, lastIndex);

               MINAlbumItem newAlbumItem = new MINAlbumItem();
               newAlbumItem.itemType = "TYPE_VIDEO";
               newAlbumItem.itemCustomContent = true;
               newAlbumItem.itemDownloadedFileSuccessfully = true;
               newAlbumItem.itemDownloadedThumbnailSuccessfully = true;
               newAlbumItem.setItemName(filename);
               newAlbumItem.setItemFileName(this.currentFile.getName());
               newAlbumItem.setItemThumbnailImageName(Uri.fromFile(this.currentThumbnail).getLastPathSegment());
               newAlbumItem.itemGUID = this.currentFile.getName();

               this.currentVolume.albumsArray.get(this.currentAlbumIndex).albumItemsArray.add(newAlbumItem);
               currentVolume.writeToDevice();
               reloadView();
            }
         }
      }

      // take a photo
      else if (requestCode == PHOTO_REQUEST_CODE) {
         if (resultCode == Activity.RESULT_OK) {
            // photoUri is resolved to a file path through the media store DATA column. The camera
            // file is copied to currentFile and then deleted.
            File myFile = new File(getPath(this.photoUri, requestCode));
            if (myFile.exists()) {
               LoadData.CopyFileToFile(myFile, this.currentFile);
               myFile.delete();

               // resample the file by width or height
               int reqWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
               int reqHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
               Utils utils = Utils.getSharedInstance();
               Bitmap resizedBitmap = utils.GetBitmapWithSize(this.currentFile, reqWidth, reqHeight);

               // rotate the bitmap to current orientation
               ExifInterface ei;
               try {
                  ei = new ExifInterface(this.currentFile.getAbsolutePath());
                  // The orientation is read from the copy in currentFile. Only the 90 and 180
                  // degree values rotate the resampled bitmap; any other value leaves it as
                  // decoded.
                  int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                  switch (orientation) {
                  case ExifInterface.ORIENTATION_ROTATE_90:
                     resizedBitmap = Utils.rotateBitmap(resizedBitmap, 90f);
                     break;
                  case ExifInterface.ORIENTATION_ROTATE_180:
                     resizedBitmap = Utils.rotateBitmap(resizedBitmap, 180f);
                     break;
                  default:
                     break;
                  }
               } catch (IOException e2) {
                  e2.printStackTrace();
               }

               // write the thumbnail to disk
               if (resizedBitmap != null) {
                  FileOutputStream out = null;
                  try {
                     out = new FileOutputStream(this.currentThumbnail);
                     resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                  } catch (FileNotFoundException e) {
                     e.printStackTrace();
                  } finally {
                     try {
                        if (out != null) {
                           out.flush();
                           out.close();
                        }
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  }
               }
               // The bitmap is recycled after writing, which frees its pixel memory at once.
               if (resizedBitmap != null) {
                  resizedBitmap.recycle();
               }

               Uri fileUri = Uri.fromFile(this.currentFile);
               String filename = fileUri.getLastPathSegment();

               // remove the file extension
               int lastIndex = filename.lastIndexOf('.');
               filename = filename.substring(0, lastIndex);

               MINAlbumItem newAlbumItem = new MINAlbumItem();
               newAlbumItem.itemType = "TYPE_PHOTO";
               newAlbumItem.itemCustomContent = true;
               newAlbumItem.itemDownloadedFileSuccessfully = true;
               newAlbumItem.itemDownloadedThumbnailSuccessfully = true;
               newAlbumItem.setItemName(filename);
               newAlbumItem.setItemFileName(this.currentFile.getName());
               newAlbumItem.setItemThumbnailImageName(Uri.fromFile(this.currentThumbnail).getLastPathSegment());
               newAlbumItem.itemGUID = this.currentFile.getName();
               this.currentVolume.albumsArray.get(this.currentAlbumIndex).albumItemsArray.add(newAlbumItem);
               currentVolume.writeToDevice();
               reloadView();
            }
         }
      }
   }

   /**
    * Returns the DISPLAY_NAME of the content URI, or an empty string when the cursor has no row.
    * The size is only logged, and is reported as "Unknown" when the provider has none.
    */
   @TargetApi(16)
   public String dumpImageMetaData(Uri uri) {
      String photoName = "";
      Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null, null);
      try {
         if (cursor != null && cursor.moveToFirst()) {
            photoName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            Log.d(TAG, "Display Name: " + photoName);

            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            String size = null;
            if (!cursor.isNull(sizeIndex)) {
               size = cursor.getString(sizeIndex);
            } else {
               size = "Unknown";
            }
            Log.d(TAG, "Size: " + size);

         }
      } finally {
         cursor.close();
      }
      return photoName;

   }

   /**
    * Picks the image or video DATA column according to the request code and returns its value in
    * the first row, which is a file path on the device. loadInBackground runs synchronously on the
    * calling thread here.
    */
   public String getPath(Uri uri, int requestCode) {
      String[] projection;
      if (requestCode == PHOTO_REQUEST_CODE) {
         projection = new String[] { MediaStore.Images.Media.DATA };
      } else {
         projection = new String[] { MediaStore.Video.Media.DATA };
      }
      CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, projection, null, null, null);
      Cursor cursor = cursorLoader.loadInBackground();
      int column_index;
      if (requestCode == PHOTO_REQUEST_CODE) {
         column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
      } else {
         column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
      }
      cursor.moveToFirst();
      return cursor.getString(column_index);
   }

   // ***********************************************************************************************
   // region - Update checking routines

   private void checkForItemUpdates() {

      // timers run on background threads and must invoked "runOnUiThread" if UI updates are required
      checkForItemUpdatesTimer = new Timer();
      // Ticks start 5 seconds after each resume and repeat every 60 seconds. Each tick starts a
      // thread that does nothing unless all of these hold: the content-reset setting is off, the
      // globals view is closed, no check is running, no download from this fragment is pending,
      // and the network is reachable.
      TimerTask myTask = new TimerTask() {
         @Override
         public void run() {

            thread = new Thread(new Runnable() {

               @Override
               public void run() {

                  // only perform update if
                  // 1) we are not in the middle of a download; 2) we have a network connection
                  MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                  if (!MINPreferences.getSharedInstance().getSettings_resetContent()
                        && !MINAppConfiguration.getSharedInstance().bGlobalsBeingViewed && !bUpdateInProgress
                        && (jobQueueCounter == 0) && appConfig.isNetworkReachable()) {

                     try {
                        // set the update indicator
                        bUpdateInProgress = true;

                        Log.d(TAG, "STARTING - CHECK_FOR_ITEM_UPDATES");

                        // run updates on separate thread
                        ScheduledFuture<MINVolume> myFuture;

                        // start checking for item updates if user does not switch market
                        String startingMarketGUID = appConfig.getCurrentMarket().marketGUID;
                        // The check runs on the single executor thread while this thread waits on
                        // get(). A merge follows only when the server volume reports changes and
                        // the user is still in the market recorded at the start.
                        myFuture = threadPoolExecutor.schedule(new MINCheckForItemUpdateThread(
                              MINPageTypeGridFragment.this.pageDefinition, MINPageTypeGridFragment.this.currentVolume), 0,
                              TimeUnit.SECONDS);

                        // wait for thread to finish
                        MINVolume serverVolume = myFuture.get();

                        // if the volume had updates, perform migration to existing device volume
                        if ((serverVolume != null) && (serverVolume.bChangesOnUpdate) && (startingMarketGUID
                              .equals(appConfig.getCurrentMarket().marketGUID))) {

                           // do not perform updates if there are still items in the queue
                           while (jobQueueCounter != 0) {
                              // Waits in 2-second steps until jobQueueCounter is zero, so no merge
                              // starts while this fragment has downloads outstanding.
                              Thread.sleep(2000);
                           }

                           // compare items on server and device and migrate changes
                           int countAlbums = 0;
                           Iterator<MINAlbum> it = serverVolume.albumsArray.iterator();
                           while (it.hasNext()) {

                              MINAlbum album = it.next();

                              // check to see if album already exists on device; create if it doesn't
                              boolean bAlbumAlreadyExists = MINVolume.doesAlbumAlreadyExistOnDevice(album,
                                    MINPageTypeGridFragment.this.currentVolume);
                              // Server albums are walked in order, with countAlbums as the
                              // position, so a missing album is inserted where it sits on the
                              // server. For example, the third server album goes in at index 2,
                              // holding metadata only.
                              if (!bAlbumAlreadyExists) {

                                 // add non-existant album to device (album will not contain any albumItems at this stage)
                                 MINAlbum migrateAlbum = new MINAlbum();
                                 migrateAlbum.copyAlbumMetaData(album);

                                 // insert album into position matching server
                                 MINPageTypeGridFragment.this.currentVolume.addAlbumToVolume(migrateAlbum, countAlbums);

                              }

                              int countAlbumItems = 0;
                              MINAlbum localAlbum = MINPageTypeGridFragment.this.currentVolume.getAlbum(album.albumGUID);
                              Iterator<MINAlbumItem> albumItemIt = album.albumItemsArray.iterator();
                              while (albumItemIt.hasNext()) {

                                 // perform corresponding action based on whether album item is added, updated or removed
                                 MINAlbumItem serverItem = albumItemIt.next();
                                 // New and updated items first have every device copy with the
                                 // same GUID reset; then they are inserted at their server
                                 // position or replace the old version. Deleted items are removed
                                 // from the local album, and other statuses change nothing.
                                 // countAlbumItems counts every server item, deleted ones
                                 // included, so positions follow the server list.
                                 switch (serverItem.itemLibraryStatus) {
                                 case MINAlbumItem.kLibraryStatus_NewItem: {
                                    // added
                                    MINPageTypeGridFragment.this.markCopiedItemsAsNotDownloaded(serverItem.itemGUID);
                                    MINPageTypeGridFragment.this.currentVolume.addNewItem(album, serverItem, countAlbumItems);
                                    break;
                                 }
                                 case MINAlbumItem.kLibraryStatus_NewerVersionAvailable: {
                                    // updated
                                    MINPageTypeGridFragment.this.markCopiedItemsAsNotDownloaded(serverItem.itemGUID);
                                    MINPageTypeGridFragment.this.currentVolume.replaceItemWithNewerVersion(album, serverItem);
                                    break;
                                 }
                                 case MINAlbumItem.kLibraryStatus_Delete: {
                                    // removed
                                    MINPageTypeGridFragment.this.currentVolume.removeAlbumItemFromAlbum(serverItem,
                                          localAlbum);
                                    break;
                                 }
                                 default:
                                    break;
                                 }
                                 countAlbumItems++;
                              }
                              countAlbums++;
                           }

                           // remove any albums marked for deletion (should be empty if content is up-to-date)
                           boolean bContinue = true;
                           // The scan stops after each removal and starts again with a new
                           // iterator, so the list is never walked by an iterator that a removal
                           // has outdated. The loop ends after a full pass removes nothing.
                           while (bContinue) {
                              boolean bAlbumDeleted = false;
                              it = MINPageTypeGridFragment.this.currentVolume.albumsArray.iterator();
                              while (it.hasNext()) {

                                 MINAlbum album = it.next();
                                 if (album.bAlbumRemovedOnUpdate) {
                                    MINPageTypeGridFragment.this.currentVolume.removeAlbumFromVolume(album);
                                    bAlbumDeleted = true;
                                    break;
                                 }
                              }
                              if (!bAlbumDeleted) {
                                 bContinue = false;
                              }
                           }

                           // set item library status to standard
                           it = MINPageTypeGridFragment.this.currentVolume.albumsArray.iterator();
                           // Statuses are reset to unknown so that the next merge does not act on
                           // flags left over from this one.
                           while (it.hasNext()) {
                              MINAlbum album = it.next();
                              Iterator<MINAlbumItem> albumItemIt = album.albumItemsArray.iterator();
                              while (albumItemIt.hasNext()) {
                                 MINAlbumItem albumItem = albumItemIt.next();
                                 albumItem.itemLibraryStatus = MINAlbumItem.kLibraryStatus_Unknown;
                              }
                           }

                           // save metadata to disk
                           MINPageTypeGridFragment.this.currentVolume.writeToDevice();

                           // reload the grid view after migration - ensure grid UI fragment is visible
                           if (MINPageTypeGridFragment.this.isVisible()) {
                              // reloadView needs the activity and the view, so it runs only while
                              // this page is visible.
                              MINPageTypeGridFragment.this.reloadView();
                           }

                        }

                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     } catch (ExecutionException e) {
                        e.printStackTrace();

                     } finally {
                        //*ALWAYS* clear the update indicator
                        bUpdateInProgress = false;

                        Log.d(TAG, "ENDING - CHECK_FOR_ITEM_UPDATES");
                     }
                  }
               }
            });
            thread.start();
         }

      };

      // first parameter in milliseconds
      checkForItemUpdatesTimer.scheduleAtFixedRate(myTask, 5000, 1000 * GRIDVIEW_TIMER_UPDATE_INTERVAL_IN_SECONDS);
   }

   /**
    * Matching is by exact GUID across every album, so the same item placed in two albums is reset
    * in both. showAlbumItem opens an item only when itemDownloadedFileSuccessfully is true.
    * Whiteboard, navigate-to-page, shortcut and map items, which this grid opens without a fetched
    * file, are therefore set to downloaded, while the others must be fetched again on the next
    * tap.
    */
   public void markCopiedItemsAsNotDownloaded(String serverItemGUID) {

      // mark every copy of the item as not downloaded; items without a file on the server stay downloaded
      Iterator<MINAlbum> it = currentVolume.albumsArray.iterator();
      while (it.hasNext()) {

         MINAlbum album = it.next();
         Iterator<MINAlbumItem> albumItemIt = album.albumItemsArray.iterator();
         while (albumItemIt.hasNext()) {

            MINAlbumItem albumItem = albumItemIt.next();
            if (albumItem.itemGUID.equals(serverItemGUID)) {

               if (albumItem.itemType.equalsIgnoreCase("TYPE_WHITEBOARD")
                     || albumItem.itemType.equalsIgnoreCase("TYPE_NAVIGATE_TO_PAGE")
                     || albumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT")
                     || albumItem.itemType.equalsIgnoreCase("TYPE_MAP")) {
                  albumItem.itemDownloadedFileSuccessfully = true;
                  albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Downloaded;
               } else {
                  albumItem.itemDownloadedFileSuccessfully = false;
                  albumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Not_Downloaded;
               }

               // make sure to clear the download percentage for items in the queue
               albumItem.percentageDownloaded = 0;
               albumItem.percentageDownloadedString = "";
            }

         }
      }
   }

   // endregion - Update checking routines
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - IUpdateItem Implementation

   @Override
   public void refreshItem(MINAlbumItem metadataItem) {

      // Parses the volume again from the page's config file, stores it on pageDefinition and
      // reloads the grid. A JSON error keeps the current volume and view.
      try {

         String fullPath = MINFileUtils.stringByAppendingPathComponent(
               MINAppConfiguration.getSharedInstance().currentMarketDirectoryOnDevice, this.pageDefinition.pageConfigFileName);
         File file = new File(fullPath);
         MINVolume updatedMetadata = new MINVolume(file);

         // save shared metadata object
         this.currentVolume = updatedMetadata;
         this.pageDefinition.setVolume(this.currentVolume);

         // notify the View that the underlying data has changed
         this.reloadView();

      } catch (JSONException e) {
         e.printStackTrace();
      }

   }

   // endregion - IUpdateItem Implementation
   // ***********************************************************************************************

   // ***********************************************************************************************
   // region - Dropbox integration

   public void addDropboxFile(final Activity activity, final DropboxAPI.Entry entry, final int targetAlbumIndex) {

      // If a file of the same name is already in custom content, a dialog compares its
      // modification time with the Dropbox one, and OK downloads the file anyway through
      // addDropboxFileToGridview. With no local file, the download starts straight away.
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

      // check to see if the file is already in the CustomMarketContent directory
      String parentDir = appConfig.currentMarketCustomContentOnDevice;
      String fullPath = FilenameUtils.concat(parentDir, entry.fileName());
      final File localFile = new File(fullPath);
      if (localFile.exists()) {

         // get the local file data
         Date localFileLastModifiedDate = new Date(localFile.lastModified());

         // get the Dropbox file data
         SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
         try {
            // A modification date that cannot be parsed shows no dialog, and nothing is added.
            // Dropbox gives the date in English, whatever the device's language.
            Date dropboxFileLastModifiedDate = format.parse(entry.modified);

            // show alert dialog
            String message = entry.fileName();
            // Newer, older or same is judged on modification times: the local file's time on the
            // device against the date Dropbox reports.
            if (localFileLastModifiedDate.after(dropboxFileLastModifiedDate)) {
               message += getString(R.string.dropbox_file_conflict_local_file_newer);
            } else if (localFileLastModifiedDate.before(dropboxFileLastModifiedDate)) {
               message += getString(R.string.dropbox_file_conflict_local_file_older);
            } else {
               message += getString(R.string.dropbox_file_conflict_local_file_same);
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(entry.fileName());
            alert.setMessage(message);

            alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  addDropboxFileToGridview(activity, entry, targetAlbumIndex);
               }
            });

            alert.setNegativeButton(this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  // DO NOTHING THE USER CLICKED CANCEL
               }
            });

            alert.show();
         } catch (ParseException e) {
            e.printStackTrace();
         }

      } else {
         this.addDropboxFileToGridview(activity, entry, targetAlbumIndex);
      }

   }

   private void addDropboxFileToGridview(final Activity activity, final DropboxAPI.Entry entry, final int targetAlbumIndex) {

      // The horizontal dialog blocks the page until the download callback dismisses it.
      final ProgressDialog progressDialog = new ProgressDialog(activity);
      progressDialog.setTitle(MINMainActivity.getSharedInstance().getString(R.string.downloading_dropbox_file));
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(false);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.show();

      Dropbox dropbox = Dropbox.getSharedInstance();
      dropbox.downloadFile(mContext, entry.path, new AsyncDropboxFileDownloadResponse() {

         @Override
         public void progressUpdate(long bytes_downloaded, long bytes_total) {

            // A total of -1 switches the dialog to indeterminate; otherwise the percentage is set,
            // for example 25 for 300 of 1,200 bytes.
            long dl_progress = ((100 * bytes_downloaded) / bytes_total);
            if (bytes_total == -1) {
               progressDialog.setIndeterminate(true);
            } else {
               progressDialog.setIndeterminate(false);
               progressDialog.setProgress((int) dl_progress);
            }
         }

         @Override
         public void fileDownloadFinished(boolean bSuccess, String fileOnDevice, String thumbOnDevice, String errorString) {

            // dismiss the progress dialog
            if (progressDialog.isShowing()) {
               progressDialog.dismiss();
            }

            // create an album item matching the downloaded file type
            String fileExtension = FilenameUtils.getExtension(entry.fileName());
            // The item type follows the Dropbox file's extension: pdf, mp3, mp4, or jpg, jpeg or
            // png. Any other extension adds no item. The base name, for example "report" for
            // "report.pdf", names both the item and its default thumbnail.
            String fileName = FilenameUtils.getName(entry.fileName());
            String simpleName = FilenameUtils.getBaseName(fileName);

            MINAlbumItem albumItem = null;
            DropboxMetadata dropboxMetadata = new DropboxMetadata(entry);

            // PDF type
            if (fileExtension.equalsIgnoreCase("pdf")) {
               if (StringUtils.isNullOrBlank(thumbOnDevice)) {
                  // When the download brings no thumbnail, a generic one for the type is copied in
                  // under the file's base name.
                  thumbOnDevice = makeDefaultThumbnail("CVE_GVCellThumbDefaultPDFImage", simpleName);
               }
               albumItem = new MINAlbumItem(simpleName, fileOnDevice, thumbOnDevice, "TYPE_PDF");
            }

            // Audio type
            else if (fileExtension.equalsIgnoreCase("mp3")) {
               if (StringUtils.isNullOrBlank(thumbOnDevice)) {
                  thumbOnDevice = makeDefaultThumbnail("CVE_GVCellThumbDefaultAudioImage", simpleName);
               }
               albumItem = new MINAlbumItem(simpleName, fileOnDevice, thumbOnDevice, "TYPE_AUDIO");
            }

            // Video type
            else if (fileExtension.equalsIgnoreCase("mp4")) {
               if (StringUtils.isNullOrBlank(thumbOnDevice)) {
                  thumbOnDevice = makeDefaultThumbnail("CVE_GVCellThumbDefaultVideoImage", simpleName);
               }
               albumItem = new MINAlbumItem(simpleName, fileOnDevice, thumbOnDevice, "TYPE_VIDEO");
            }

            // Photo type
            else if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")
                  || fileExtension.equalsIgnoreCase("png")) {
               if (StringUtils.isNullOrBlank(thumbOnDevice)) {
                  thumbOnDevice = makeDefaultThumbnail("CVE_GVCellThumbDefaultPhotoImage", simpleName);
               }
               albumItem = new MINAlbumItem(simpleName, fileOnDevice, thumbOnDevice, "TYPE_PHOTO");
            }

            // add item to current volume and refresh grid view
            if (albumItem != null) {

               albumItem.itemCustomContent = true;
               albumItem.dropboxMetadata = dropboxMetadata;

               // The item is marked as custom content and tagged with its Dropbox metadata, which
               // is how checkForItemUpdatesOnDropbox later finds it for refreshing.
               currentVolume.albumsArray.get(targetAlbumIndex).addItemToAlbum(albumItem, -1);
               currentVolume.writeToDevice();

               reloadView();
            }

         }
      }); // end downloadDropboxFile
   }

   /**
    * Copies a generic thumbnail for the given element key into custom content as
    * <fileName>_thumb.<ext>, and returns its path, or null when the copy fails. For example, key
    * CVE_GVCellThumbDefaultPDFImage and name "report" with local assets give report_thumb.png from
    * the thumb_pdf drawable.
    */
   private String makeDefaultThumbnail(String imageType, String fileName) {
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      String newThumbnail = null;

      // A template using local assets has no asset directory: its graphics are the app's own drawables.
      if (appConfig.getCurrentStyleTemplate().styleTemplateAssetsZipFile.equalsIgnoreCase(com.model.MINStyleTemplate.kUseLocalAssets)) {
         // Any key other than the PDF, audio and video ones falls back to the photo drawable.
         int graphic = imageType.equals("CVE_GVCellThumbDefaultPDFImage") ? R.drawable.thumb_pdf
               : imageType.equals("CVE_GVCellThumbDefaultAudioImage") ? R.drawable.thumb_audio
               : imageType.equals("CVE_GVCellThumbDefaultVideoImage") ? R.drawable.thumb_video : R.drawable.thumb_photo;
         String destinationPath = FilenameUtils.concat(appConfig.currentMarketCustomContentOnDevice, fileName + "_thumb.png");
         try (InputStream graphicStream = MINApplication.getAppContext().getResources().openRawResource(graphic)) {
            FileUtils.copyInputStreamToFile(graphicStream, new File(destinationPath));
            newThumbnail = destinationPath;
         } catch (IOException e) {
            e.printStackTrace();
         }
         return newThumbnail;
      }

      // create path to graphic of the style template
      String sourcePath = FilenameUtils.concat(appConfig.getCurrentStyleTemplateAssetsDirectoryOnDevice(),
            appConfig.getCurrentStyleTemplate().styleTemplateElementsDictionary.get(imageType));
      // Otherwise the template's element dictionary maps the key to a file in the template's asset
      // directory, and that file's extension is kept. For example, an element file named pdf.jpg
      // gives report_thumb.jpg.
      String extension = FilenameUtils.getExtension(sourcePath);
      String thumbnailFileName = fileName + "_thumb." + extension;
      String destinationPath = FilenameUtils.concat(appConfig.currentMarketCustomContentOnDevice, thumbnailFileName);

      // copy default thumnail using Apache Commons IO
      try {
         FileUtils.copyFile(new File(sourcePath), new File(destinationPath));

         // save thumbnail path
         newThumbnail = destinationPath;
      } catch (IOException e) {
         e.printStackTrace();
      }

      return newThumbnail;

   }

   /**
    * Runs only when online. The first item with Dropbox metadata starts Dropbox, asking the user
    * to sign in when no token is stored. Ten seconds later every linked item is refreshed,
    * provided a token exists by then.
    */
   private void checkForItemUpdatesOnDropbox() {

      // post notification that user should connect to Dropbox (if any items sync'ed to Dropbox
      MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
      if (appConfig.isNetworkReachable()) {

         // check to see if user has synchronized objects
         boolean bItemsToSync = false;
         for (MINAlbum tmpAlbum : currentVolume.albumsArray) {
            for (MINAlbumItem tmpItem : tmpAlbum.albumItemsArray) {
               if (tmpItem.dropboxMetadata != null) {
                  bItemsToSync = true;

                  // process all dropbox synch'ed items after connection to Dropbox established
                  Dropbox dropbox = Dropbox.getSharedInstance();
                  String accessToken = MINPreferences.getSharedInstance().getDropboxAccessToken();
                  if (StringUtils.isNullOrBlank(accessToken)) {
                     // log in for first time use or if user has revoked the Dropbox token
                     dropbox.notifyUserAndInitializeDropbox(MINMainActivity.getSharedInstance());
                  } else {
                     dropbox.initializeDropbox();
                  }
                  break;
               }
            }
         }

         // if at least one item has been synched, update the items after a delay
         if (bItemsToSync) {
            // Each call creates a new one-thread executor to run the delayed refresh.
            ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1);
            worker.schedule(new Runnable() {
               @Override
               public void run() {
                  // only update if user did not decide to disconnect from Dropbox during the wait time.
                  String accessToken = Dropbox.getSharedInstance().getDropboxAccessToken();
                  if (!StringUtils.isNullOrBlank(accessToken)) {
                     addAllDropboxSynchedFiles();
                  }
               }
            }, 10, TimeUnit.SECONDS);

         }
      }
   }

   /**
    * Does nothing unless Dropbox reports that it is initialized. Each linked item gets its own
    * refresh thread, and the semaphore makes those threads take turns.
    */
   private void addAllDropboxSynchedFiles() {
      Dropbox dropbox = Dropbox.getSharedInstance();
      if (dropbox.isInitialized()) {

         // loop through every item and update has matching Dropbox path
         for (MINAlbum album : currentVolume.albumsArray) {
            for (final MINAlbumItem albumItem : album.albumItemsArray) {

               if (albumItem.dropboxMetadata != null) {

                  // initialize dropbox; if user has previously logged in, nothing will happen
                  Dropbox.getSharedInstance().initializeDropbox();

                  // add item to queue and access via background thread
                  addItemToDropboxUpdateQueue(albumItem);

               }
            }
         }
      }
   }

   /**
    * Each thread blocks on the single permit, then lists the item's Dropbox path. A missing local
    * file returns the permit at once. The listing callback returns it in every branch except a
    * strictly newer Dropbox copy, where it is held through the download and returned by
    * updateFileFromDropbox.
    */
   private void addItemToDropboxUpdateQueue(final MINAlbumItem albumItem) {

      // get access
      Thread t = new Thread(new Runnable() {
         @Override
         public void run() {

            try {

               dropboxUpdateSemaphore.acquire(); // Here, we will block if there is no space in the queue also
               Log.d(TAG, ">>>> Starting Dropbox update for file: " + albumItem.getItemFileName());

               final File file = new File(albumItem.getItemFileURLOnDevice());
               if (file.exists()) {

                  // setup async Dropbox request
                  Dropbox dropbox = Dropbox.getSharedInstance();
                  dropbox.getDirectoryListing(MINApplication.getAppContext(), albumItem.dropboxMetadata.path,
                        new AsyncDropboxDirectoryListingResponse() {

                           @Override
                           public void directoryListing(boolean bSuccess, ArrayList<DropboxAPI.Entry> directoryEntries,
                                 String errorString) {

                              if (bSuccess) {

                                 // was any data returned?
                                 if ((directoryEntries != null) && (directoryEntries.size() > 0)) {

                                    // single file return; get entry
                                    DropboxAPI.Entry entry = directoryEntries.get(0);
                                    if (entry != null) {

                                       // get modified data of local file on device
                                       Date localFileLastModifiedDate = new Date(file.lastModified());

                                       // get the Dropbox file data
                                       SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
                                       try {
                                          Date dropboxFileLastModifiedDate = format.parse(entry.modified);

                                          // compare dates
                                          if (localFileLastModifiedDate.before(dropboxFileLastModifiedDate)) {

                                             // Only a strictly newer Dropbox date triggers a
                                             // download; equal times count as up to date.
                                             Log.d(TAG, ">>>> ****Local file is older: " + albumItem.getItemFileName());
                                             updateFileFromDropbox(albumItem);
                                          }

                                          // local file is same or great than Dropbox file; nothing to do
                                          else {
                                             Log.d(TAG, ">>>> ****Local file is same or newer: " + albumItem.getItemFileName());
                                             Log.d(TAG, ">>>> Ending update: %@" + albumItem.getItemFileName());
                                             dropboxUpdateSemaphore.release();
                                          }
                                       } catch (ParseException e) {
                                          e.printStackTrace();
                                          dropboxUpdateSemaphore.release();
                                       }
                                    }

                                    // no valid directory entries; nothing to do
                                    else {
                                       Log.d(TAG, ">>>> Ending update: %@" + albumItem.getItemFileName());
                                       dropboxUpdateSemaphore.release();
                                    }

                                 }

                                 // no data returned for valid DropBoxPath; nothing to do
                                 else {
                                    Log.d(TAG, ">>>> Ending update: %@" + albumItem.getItemFileName());
                                    dropboxUpdateSemaphore.release();
                                 }

                              }

                              // file was not found in Dropbox
                              else {
                                 Log.d(TAG, ">>>> Unable to find file in Dropbox: " + albumItem.getItemFileName());
                                 dropboxUpdateSemaphore.release();

                              }

                           }
                        });
               } // Local file does not exist on device
               else {
                  dropboxUpdateSemaphore.release();
               }

            } catch (InterruptedException ie) {
               ie.printStackTrace();
            }

         }
      });
      t.start();
   }

   /**
    * Downloads the linked Dropbox path again without showing progress, then reloads the grid.
    */
   private void updateFileFromDropbox(final MINAlbumItem albumItem) {

      Log.d(TAG, ">>>> ****Updating file: " + albumItem.getItemFileName());
      Dropbox dropbox = Dropbox.getSharedInstance();
      String dropboxFilePath = albumItem.dropboxMetadata.path;
      dropbox.downloadFile(MINApplication.getAppContext(), dropboxFilePath, new AsyncDropboxFileDownloadResponse() {

         @Override
         public void progressUpdate(long bytes_downloaded, long bytes_total) {
         }

         @Override
         public void fileDownloadFinished(boolean bSuccess, String fileOnDevice, String thumbOnDevice, String errorString) {

            Log.d(TAG, ">>>> ****Successfully updated Dropbox file: " + albumItem.getItemFileName());
            // This releases the permit taken in addItemToDropboxUpdateQueue, whatever bSuccess is.
            // The next queued Dropbox refresh can start before this grid reload runs.
            dropboxUpdateSemaphore.release();

            // reload the data
            reloadView();

         }
      }); // end downloadDropboxFile
   }

   // endregion - Dropbox integration
   // ***********************************************************************************************

}
