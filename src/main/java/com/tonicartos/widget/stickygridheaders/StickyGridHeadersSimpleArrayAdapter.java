/*
 * Adapts a volume's albums to a sticky-header grid: each album becomes a header section and each
 * album item a cell, and an empty album still takes one invisible placeholder cell. refreshCache
 * flattens mItems into three maps keyed by grid position. getCount, getItem, getHeaderId and
 * getView all read those maps, so any change to the albums must be followed by
 * notifyDataSetChanged, which rebuilds them before the grid asks again. Header buttons add, import
 * or delete through the owning fragment, and each cell has an options popup and a drag listener
 * that reorders, moves or copies items. Item changes are saved with mVolume.writeToDevice, while
 * album deletion rewrites the volume JSON file directly.
 */
package com.tonicartos.widget.stickygridheaders;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BrinoRa.Dropbox;
import com.BrinoRa.DropboxBrowserActivity;
import com.ZalviLio.MINAlbum;
import com.ZalviLio.MINAlbumItem;
import com.ZalviLio.MINPageTypeGridFragment;
import com.ZalviLio.MINVolume;
import com.eltatia.common.GridViewState;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINFlurryAgent;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.MINWhiteboardActivity;
import com.eltatia.common.StringUtils;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.model.MINStyleTemplate;
import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

/**
 * Serves a StickyGridHeaders grid. Positions count only item cells, and getHeaderId returns the
 * album index, so consecutive cells with the same index are drawn under one shared header.
 */
public class StickyGridHeadersSimpleArrayAdapter<T> extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    // Grid position -> index of the album (header) it belongs to.
    HashMap<Integer, Integer> mHeaderCache = new HashMap<Integer, Integer>();
    // Grid position -> position of the item within its album.
    public HashMap<Integer, Integer> mRealPositions = new HashMap<Integer, Integer>();
    // Grid position -> album item shown there (null for an empty album placeholder).
    HashMap<Integer, MINAlbumItem> mItemCache = new HashMap<Integer, MINAlbumItem>();
    /**
     * Its albumsArray becomes mItems in the constructor, so both fields refer to one list. Calling
     * writeToDevice on it saves reorders, moves, copies and new shortcuts.
     */
    public MINVolume mVolume;
    /**
     * pageConfigFileName is appended to the market directory to form the volume JSON path used by
     * the header actions. It is also stored in every cell's GridViewState and passed to
     * launchAlbumItemDetails.
     */
    public MINPageDefinition mPageItem;
    /**
     * Copied only into each cell's GridViewState. The header actions build their own path from
     * mPageItem instead of reading this field.
     */
    public String volumeJSONPath;
    /**
     * Albums in header order. An album's index in this list is its header id, and refreshCache
     * walks the list to number the cells.
     */
    public List<MINAlbum> mItems;
    /**
     * Holds grid positions, not item identities, and getView reads it to show the selected
     * watermark. After refreshCache renumbers the cells, for example when an album above is
     * removed, an entry marks whatever cell now has that position.
     */
    public HashSet<Integer> mSelectedItems = new HashSet<Integer>();
    /**
     * Supplies currentMode, which gates every header button and the options popup, and
     * LaunchIntent, which routes each capture or import request with its request code.
     */
    MINPageTypeGridFragment mFragment;
    /**
     * Context for the dialogs, cell inflation, the content resolver, FileProvider and the Dropbox
     * browser launch.
     */
    Activity mActivity;
    /**
     * Built in init from the constructor's context and used only to inflate header views. Cell
     * views use mActivity's inflater instead.
     */
    private LayoutInflater mInflater;
    private int mItemResId;

    /**
     * init runs before the activity, page and fragment fields are stored. That order works because
     * init and refreshCache touch only mItems and mInflater. volume must be non-null, because its
     * albumsArray is read right after the log checks. A null albumsArray leaves mItems null, and
     * refreshCache then produces an empty grid.
     */
    public StickyGridHeadersSimpleArrayAdapter(Context context, MINVolume volume, MINPageTypeGridFragment fragment, Activity activity, MINPageDefinition pageItem, String volumeJSONPath) {
        mVolume = volume;
        if (mVolume == null) {
            Log.d(TAG, "StickyGridHeadersSimpleArrayAdapter constructor: volume == null");
        } else if (mVolume.albumsArray == null) {
            Log.d(TAG, "StickyGridHeadersSimpleArrayAdapter constructor: volume.albumsArray == null");
        }
        init(context, mVolume.albumsArray, 1, 1);
        mActivity = activity;
        mPageItem = pageItem;
        this.volumeJSONPath = volumeJSONPath;
        mFragment = fragment;
    }

    /**
     * Returning false tells the grid that not every position is promised to be enabled, so it asks
     * isEnabled for each position instead of treating all as clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // Gives one entry per cell: the item counts of all albums summed, plus one for each empty
        // album. For example, albums with 2, 0 and 1 items give 4.
        return mHeaderCache.size();
    }

    @Override
    public long getHeaderId(int position) {
        // The album index from mHeaderCache doubles as the header id. Cells of one album therefore
        // share an id and fall under one header.
        return getHeaderItemId(position);
    }

    /**
     * Below API 19 the picker is an ACTION_GET_CONTENT chooser; from 19 on it is
     * ACTION_OPEN_DOCUMENT. Both carry AlbumIndex and VolumeJSON on the outgoing intent, and
     * mFragment.LaunchIntent tags the request with IMPORT_PHOTO_REQUEST_CODE.
     */
    private void importPhoto(int currentAlbumIndex, String volumePath) {
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra("AlbumIndex", currentAlbumIndex);
            intent.putExtra("VolumeJSON", volumePath);
            mFragment.LaunchIntent(Intent.createChooser(intent, "Select Item"), MINPageTypeGridFragment.IMPORT_PHOTO_REQUEST_CODE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.putExtra("AlbumIndex", currentAlbumIndex);
            intent.putExtra("VolumeJSON", volumePath);
            mFragment.LaunchIntent(intent, MINPageTypeGridFragment.IMPORT_PHOTO_REQUEST_CODE);
        }
    }

    private void importVideo(int currentAlbumIndex, String volumePath) {
        if (Build.VERSION.SDK_INT < 19) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            intent.putExtra("AlbumIndex", currentAlbumIndex);
            intent.putExtra("VolumeJSON", volumePath);
            mFragment.LaunchIntent(Intent.createChooser(intent, "Select Item"), MINPageTypeGridFragment.IMPORT_VIDEO_REQUEST_CODE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("video/*");
            intent.putExtra("AlbumIndex", currentAlbumIndex);
            intent.putExtra("VolumeJSON", volumePath);
            mFragment.LaunchIntent(intent, MINPageTypeGridFragment.IMPORT_VIDEO_REQUEST_CODE);
        }
    }

    /**
     * Either sets up a login or opens the browser. Unlike the photo and video imports, this path
     * passes the page GUID rather than the volume path.
     */
    private void importDropboxFiles(int currentAlbumIndex, String volumePath) {
        Dropbox dropbox = Dropbox.getSharedInstance();

        // If no Dropbox access token is stored, ask the user to log in and initialize Dropbox.
        // Otherwise initialize Dropbox and start the Dropbox browser activity.

        String accessToken = MINPreferences.getSharedInstance().getDropboxAccessToken();

        if (StringUtils.isNullOrBlank(accessToken)) {
            // With no stored token, the call gets mActivity and no browser is started. The user
            // has to press import again once a token exists.
            dropbox.notifyUserAndInitializeDropbox(mActivity);
        } else {
            dropbox.initializeDropbox();
            Intent dropboxBrowserIntent = new Intent(mFragment.getActivity(),
                    DropboxBrowserActivity.class);

            // PageGUID and AlbumIndex are the only extras, so whatever handles DROPBOX_BROWSE_CODE
            // has to locate the volume from the page GUID.
            dropboxBrowserIntent.putExtra("PageGUID", mFragment.pageDefinition.pageGUID);
            dropboxBrowserIntent.putExtra("AlbumIndex", currentAlbumIndex);
            // Started from mActivity rather than through mFragment.LaunchIntent, so the result
            // comes back to the activity's onActivityResult.
            mActivity.startActivityForResult(dropboxBrowserIntent, MINPageTypeGridFragment.DROPBOX_BROWSE_CODE);
        }
    }

    /**
     * Reuses convertView when the grid supplies one. Styling and all three click listeners are
     * applied again on every bind, so a recycled header never keeps another album's index or name
     * in its listeners.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Get the header item at this position's section.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.album_header, parent, false);
        }

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        // The page's volume JSON path: the market directory joined with the page config file name.
        // Add, import and delete all receive this path.
        String volumePath = MINFileUtils.stringByAppendingPathComponent(
                appConfig.currentMarketDirectoryOnDevice,
                mPageItem.pageConfigFileName);

        // New photos, videos, whiteboards and shortcut thumbnails are all named inside this
        // directory.
        String customContentDirectory = appConfig.currentMarketCustomContentOnDevice;

        MINAlbum album = getHeaderItem(position);
        // Captured as final by the listeners below. It is this album's index in mItems at bind
        // time and goes stale if albums shift before the next bind.
        final int currentAlbumIndex = getHeaderItemId(position);

        MINStyleTemplate marketVisualElements = appConfig.getCurrentStyleTemplate();
        if (marketVisualElements == null) {
            Log.d(TAG, "getHeaderView - getCurrentStyleTemplate() is NULL");
        }

        LinearLayout sectionHeader = (LinearLayout) convertView.findViewById(R.id.sectionHeader);
        // The header is restyled on every bind from the current style template. A recycled view
        // therefore follows template changes, and the template must be non-null here.
        sectionHeader.setBackground(appConfig.getCurrentStyleTemplate().gvshBackgroundGraphic);
        convertView.setBackgroundColor(appConfig.getCurrentStyleTemplate().gvBackgroundColor);

        // Set header text to the album name
        TextView textView = (TextView) convertView.findViewById(R.id.textViewAlbum);

        String albumName = album.getAlbumName();

        // Apply the style template's uppercase setting in code.
        if (appConfig.getCurrentStyleTemplate().tbTitleUpperCase) {
            // toUpperCase without a locale uses the device's default locale, so casing of some
            // letters can differ by device language.
            albumName = albumName.toUpperCase();
        }

        textView.setText(albumName);
        textView.setTypeface(appConfig.getCurrentStyleTemplate().gvshLabelFontTypeface);
        // The header label is drawn 5 units smaller than the template's gvshLabelFontSize. For
        // example, a size of 20 gives 15.
        textView.setTextSize(appConfig.getCurrentStyleTemplate().gvshLabelFontSize - 5);
        textView.setTextColor(appConfig.getCurrentStyleTemplate().gvshLabelTextColor);

        ImageButton addItemButton = (ImageButton) convertView.findViewById(R.id.buttonAddItem);

        addItemButton.setBackgroundColor(appConfig.getCurrentStyleTemplate().gvshButtonBackgroundColor);
        addItemButton.setImageDrawable((appConfig.getCurrentStyleTemplate().gvshButton_AddItem));
        addItemButton.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        // The add-item flow. Its dialog rows come from R.array.add_item_types, and the switch
        // below maps indices 0 to 3 to photo, video, whiteboard and shortcut, so the array order
        // must match.
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside MODE_STANDARD, for example while a single item is being edited, the
                // button does nothing.
                if (mFragment.currentMode == MINPageTypeGridFragment.MODE_STANDARD) {
                    String[] itemTypes = mActivity.getResources().getStringArray(R.array.add_item_types);
                    // initialize alert dialog
                    AlertDialog.Builder addItemsBuilder = new AlertDialog.Builder(mActivity);

                    addItemsBuilder.setItems(itemTypes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: // Photo
                                {
                                    // From Android M, runtime permissions are checked first. If
                                    // any of write storage, read storage or camera is missing, all
                                    // three are requested together and no capture starts in that
                                    // tap.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        int writePermissionCheck = ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(),
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                        int readPermissionCheck = ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(),
                                                Manifest.permission.READ_EXTERNAL_STORAGE);
                                        int cameraPermissionCheck = ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(),
                                                Manifest.permission.CAMERA);

                                        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED ||
                                                readPermissionCheck != PackageManager.PERMISSION_GRANTED ||
                                                cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                                            // The request goes through MINMainActivity with
                                            // request code 2909. The user must tap Photo again
                                            // after granting.
                                            MINMainActivity.getSharedInstance().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    Manifest.permission.CAMERA}, 2909);
                                        } else {
                                            // nameMod is the numeric suffix tried for the new file
                                            // name. It starts at 0 and grows by one for each name
                                            // already taken.
                                            int nameMod = 0;
                                            String newPhotoPath = "";
                                            String newPhotoThumbPath = "";
                                            File newPhotoFile = null;
                                            // Stops at the first Photo_N.jpeg that does not exist;
                                            // only the photo file is tested, not the thumb. For
                                            // example, with Photo_0.jpeg and Photo_1.jpeg present,
                                            // the paths become Photo_2.jpeg and
                                            // Photo_2_thumb.jpeg. The empty string marks "not
                                            // found yet".
                                            while (newPhotoPath.equalsIgnoreCase("")) {
                                                newPhotoPath = customContentDirectory + "/Photo_" +
                                                        nameMod + ".jpeg";
                                                newPhotoThumbPath = customContentDirectory + "/Photo_" +
                                                        nameMod + "_thumb.jpeg";
                                                newPhotoFile = new File(newPhotoPath);
                                                if (newPhotoFile.exists()) {
                                                    newPhotoPath = "";
                                                    nameMod++;
                                                }
                                            }

                                            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                            // Create a MediaStore entry for the camera to write the image to.
                                            ContentValues values = new ContentValues();
                                            // Inserts a row in the external images table titled
                                            // with the chosen file name, such as Photo_2.jpeg. The
                                            // content Uri that comes back is where the camera
                                            // writes, not newPhotoPath.
                                            values.put(MediaStore.Images.Media.TITLE, Uri.fromFile(newPhotoFile).getLastPathSegment());
                                            Uri mediaUri = mActivity.getContentResolver().insert(
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                            // CurrentPath and CurrentThumbPath ride on the
                                            // outgoing capture intent together with the album
                                            // index and volume path. They name the intended
                                            // custom-content files.
                                            takePhotoIntent.putExtra("CurrentPath", newPhotoPath);
                                            takePhotoIntent.putExtra("CurrentThumbPath", newPhotoThumbPath);
                                            takePhotoIntent.putExtra("AlbumIndex", currentAlbumIndex);
                                            takePhotoIntent.putExtra("VolumeJSON", volumePath);

                                            // Pass the media URI both as PhotoUri and as the capture output.
                                            takePhotoIntent.putExtra("PhotoUri", mediaUri);
                                            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);

                                            // PHOTO_REQUEST_CODE lets the fragment's result
                                            // handling tell a camera photo apart from imports and
                                            // other captures.
                                            mFragment.LaunchIntent(takePhotoIntent,
                                                    MINPageTypeGridFragment.PHOTO_REQUEST_CODE);
                                        }
                                    } else {
                                        // Below Android M no runtime check is needed. This branch
                                        // repeats the naming, MediaStore insert and launch steps
                                        // of the branch above.
                                        int nameMod = 0;
                                        String newPhotoPath = "";
                                        String newPhotoThumbPath = "";
                                        File newPhotoFile = null;
                                        while (newPhotoPath.equalsIgnoreCase("")) {
                                            newPhotoPath = customContentDirectory + "/Photo_" +
                                                    nameMod + ".jpeg";
                                            newPhotoThumbPath = customContentDirectory + "/Photo_" +
                                                    nameMod + "_thumb.jpeg";
                                            newPhotoFile = new File(newPhotoPath);
                                            if (newPhotoFile.exists()) {
                                                newPhotoPath = "";
                                                nameMod++;
                                            }
                                        }

                                        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                        // Create a MediaStore entry for the camera to write the image to.
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Images.Media.TITLE, Uri.fromFile(newPhotoFile).getLastPathSegment());
                                        Uri mediaUri = mActivity.getContentResolver().insert(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                        takePhotoIntent.putExtra("CurrentPath", newPhotoPath);
                                        takePhotoIntent.putExtra("CurrentThumbPath", newPhotoThumbPath);
                                        takePhotoIntent.putExtra("AlbumIndex", currentAlbumIndex);
                                        takePhotoIntent.putExtra("VolumeJSON", volumePath);

                                        // Pass the media URI both as PhotoUri and as the capture output.
                                        takePhotoIntent.putExtra("PhotoUri", mediaUri);
                                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);

                                        mFragment.LaunchIntent(takePhotoIntent,
                                                MINPageTypeGridFragment.PHOTO_REQUEST_CODE);
                                    }
                                }
                                break;
                                case 1: // Video
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        int writePermissionCheck = ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(),
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                        int readPermissionCheck = ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(),
                                                Manifest.permission.READ_EXTERNAL_STORAGE);
                                        int cameraPermissionCheck = ContextCompat.checkSelfPermission(MINMainActivity.getSharedInstance(),
                                                Manifest.permission.CAMERA);

                                        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED ||
                                                readPermissionCheck != PackageManager.PERMISSION_GRANTED ||
                                                cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                                            MINMainActivity.getSharedInstance().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    Manifest.permission.CAMERA}, 2909);
                                        } else {
                                            // Find an unused file name in the custom content directory.
                                            int nameMod = 0;
                                            String newVideoPath = "";
                                            String newVideoThumbPath = "";
                                            File newVideoFile = null;
                                            while (newVideoPath.equalsIgnoreCase("")) {
                                                // Same search as for photos, with Video_N.mp4 and a
                                                // Video_N_thumb.jpeg thumb. Only the .mp4 is tested
                                                // for existence.
                                                newVideoPath = customContentDirectory + "/Video_" +
                                                        nameMod + ".mp4";
                                                newVideoThumbPath = customContentDirectory + "/Video_" +
                                                        nameMod + "_thumb.jpeg";
                                                newVideoFile = new File(newVideoPath);
                                                if (newVideoFile.exists()) {
                                                    newVideoPath = "";
                                                    nameMod++;
                                                }
                                            }

                                            String newVideoFileName = newVideoFile.getName();
                                            // The recorder's output file has the same name but
                                            // sits in the external storage root, not in
                                            // customContentDirectory, so the uniqueness check
                                            // above does not cover this location.
                                            File externalVideoFile = new File(Environment.getExternalStorageDirectory(), newVideoFileName);

                                            Intent newIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                            // From M on, the output is a content Uri from
                                            // FileProvider. The authority, package name plus
                                            // ".fileprovider", must match a provider declared for
                                            // the app, or getUriForFile throws
                                            // IllegalArgumentException.
                                            newIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mActivity,
                                                    mActivity.getPackageName() + ".fileprovider", externalVideoFile));

                                            // CurrentPath points into the custom-content directory
                                            // while the recording goes to the external root file.
                                            // The code handling VIDEO_REQUEST_CODE has to bridge
                                            // the two.
                                            newIntent.putExtra("CurrentPath", newVideoPath);
                                            newIntent.putExtra("CurrentThumbPath", newVideoThumbPath);
                                            newIntent.putExtra("AlbumIndex", currentAlbumIndex);
                                            newIntent.putExtra("VolumeJSON", volumePath);

                                            mFragment.LaunchIntent(newIntent,
                                                    MINPageTypeGridFragment.VIDEO_REQUEST_CODE);
                                        }
                                    } else {
                                        // Find an unused file name in the custom content directory.
                                        int nameMod = 0;
                                        String newVideoPath = "";
                                        String newVideoThumbPath = "";
                                        File newVideoFile = null;
                                        while (newVideoPath.equalsIgnoreCase("")) {
                                            newVideoPath = customContentDirectory + "/Video_" +
                                                    nameMod + ".mp4";
                                            newVideoThumbPath = customContentDirectory + "/Video_" +
                                                    nameMod + "_thumb.jpeg";
                                            newVideoFile = new File(newVideoPath);
                                            if (newVideoFile.exists()) {
                                                newVideoPath = "";
                                                nameMod++;
                                            }
                                        }

                                        String newVideoFileName = newVideoFile.getName();
                                        File externalVideoFile = new File(Environment.getExternalStorageDirectory(), newVideoFileName);

                                        Intent newIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                        // Below M the output is given as a plain file Uri on the
                                        // external root file. There is no FileProvider on this
                                        // path.
                                        newIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(externalVideoFile));

                                        newIntent.putExtra("CurrentPath", newVideoPath);
                                        newIntent.putExtra("CurrentThumbPath", newVideoThumbPath);
                                        newIntent.putExtra("AlbumIndex", currentAlbumIndex);
                                        newIntent.putExtra("VolumeJSON", volumePath);

                                        mFragment.LaunchIntent(newIntent,
                                                MINPageTypeGridFragment.VIDEO_REQUEST_CODE);
                                    }
                                }
                                break;
                                case 2: // Whiteboard
                                {
                                    // Repeats the MODE_STANDARD check already done when the button
                                    // was pressed. The mode could have changed while the dialog
                                    // was open.
                                    if (mFragment.currentMode == MINPageTypeGridFragment.MODE_STANDARD) {
                                        String newWhiteboardPath = "";
                                        String newWhiteboardThumbPath = "";

                                        int nameMod = 0;
                                        while (newWhiteboardPath.equalsIgnoreCase("")) {
                                            // Whiteboard_N.png and Whiteboard_N_thumb.png use the
                                            // same lowest-free-index search as photos. Only the
                                            // main .png is tested.
                                            newWhiteboardPath = customContentDirectory + "/Whiteboard_" +
                                                    nameMod + ".png";
                                            newWhiteboardThumbPath = customContentDirectory + "/Whiteboard_" +
                                                    nameMod + "_thumb.png";

                                            File tempFile = new File(newWhiteboardPath);

                                            // If the file does not exist, we can use the file name.
                                            // Otherwise, it's already being used, and we need to create a different name.
                                            if (tempFile.exists()) {
                                                newWhiteboardPath = "";
                                                nameMod++;
                                            }
                                        }

                                        // An explicit intent to the in-app whiteboard screen. Its
                                        // result comes back under WHITEBOARD_REQUEST_CODE with the
                                        // paths chosen above.
                                        Intent whiteboardIntent = new Intent(mActivity, MINWhiteboardActivity.class);

                                        whiteboardIntent.putExtra("CurrentPath", newWhiteboardPath);
                                        whiteboardIntent.putExtra("CurrentThumbPath", newWhiteboardThumbPath);
                                        whiteboardIntent.putExtra("AlbumIndex", currentAlbumIndex);
                                        whiteboardIntent.putExtra("VolumeJSON", volumePath);

                                        mFragment.LaunchIntent(whiteboardIntent,
                                                MINPageTypeGridFragment.WHITEBOARD_REQUEST_CODE);
                                    }
                                }
                                break;
                                case 3: // Shortcut
                                {
                                    // Shortcut creation uses a custom two-field dialog. It is
                                    // inflated with a null parent because the AlertDialog supplies
                                    // the window.
                                    LayoutInflater inflater = mActivity.getLayoutInflater();
                                    final View dialogView = inflater.inflate(R.layout.dialog_new_shortcut_album_item, null);

                                    // References to both EditTexts in the dialog's custom layout.
                                    final EditText shortcutNameEditText = (EditText) dialogView.findViewById(R.id.shortcutName);
                                    // These references are kept final so that each field's
                                    // TextWatcher can read the other field when deciding whether
                                    // OK is allowed.
                                    final EditText shortcutAddressEditText = (EditText) dialogView.findViewById(R.id.shortcutWebsiteAddress);

                                    // Not cancelable, so the dialog closes only through OK or
                                    // Cancel. OK starts disabled and is switched on by the
                                    // watchers below.
                                    final AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                                            .setView(dialogView)
                                            .setTitle(R.string.new_shortcut_title)
                                            .setMessage(R.string.new_shortcut_description)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The dialog is dismissed before validation. Any
                                                    // later return, for a duplicate name, a missing
                                                    // default thumbnail or a copy failure, leaves no
                                                    // dialog and creates nothing.
                                                    dialog.dismiss();
                                                    Dialog shortcutDialog = (Dialog) dialog;
                                                    // Reads both values back through the dialog's own
                                                    // views, which are the same EditTexts captured
                                                    // above.
                                                    EditText et = (EditText) shortcutDialog.findViewById(R.id.shortcutName);
                                                    String name = et.getText().toString();
                                                    et = (EditText) shortcutDialog.findViewById(R.id.shortcutWebsiteAddress);
                                                    String websiteAddress = et.getText().toString();
                                                    // Check for an item with the same name.
                                                    for (MINAlbumItem item : album.albumItemsArray) {
                                                        // Only TYPE_SHORTCUT items count, and names are
                                                        // compared ignoring case. For example, "Docs" blocks
                                                        // "docs" in the same album but not in another album.
                                                        if (item.itemType.equalsIgnoreCase("TYPE_SHORTCUT") && item.getItemName().equalsIgnoreCase(name)) {
                                                            new AlertDialog.Builder(mActivity)
                                                                    .setTitle(R.string.alert)
                                                                    .setMessage(R.string.duplicate_shortcut_name)
                                                                    .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                        }
                                                                    })
                                                                    .show();
                                                            return;
                                                        }
                                                    }

                                                    // Check against a valid network URL (http://, https://, or ftp://).
                                                    // If that fails, let the Android SDK guess a full URL.
                                                    boolean isNetworkUrl = android.webkit.URLUtil.isNetworkUrl(websiteAddress);
                                                    // Typed text that is not already an http, https or
                                                    // ftp URL is replaced by URLUtil.guessUrl's full
                                                    // form. For example, a bare host name gains a
                                                    // scheme.
                                                    if (!isNetworkUrl)
                                                        websiteAddress = android.webkit.URLUtil.guessUrl(websiteAddress);

                                                    // copy the default shortcut thumbnail to the customContent folder
                                                    MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
                                                    String itemThumbnailImageName = null;
                                                    String itemThumbnailURL = null;

                                                    // the 1000 value determines how many shortcuts can be created
                                                    for (int i = 1; i < 1000; i++) {
                                                        // Tries Shortcut_1.png, then Shortcut_2.png and so
                                                        // on, up to index 999. The loop keeps the first path
                                                        // in the custom-content directory that does not
                                                        // exist yet.
                                                        itemThumbnailURL = appConfig.currentMarketCustomContentOnDevice;

                                                        itemThumbnailURL = MINFileUtils.stringByAppendingPathComponent(itemThumbnailURL, "Shortcut_" + i + ".png");
                                                        File file = new File(itemThumbnailURL);
                                                        if (!file.exists())
                                                            break;
                                                    }

                                                    // The default shortcut thumbnail's file name comes
                                                    // from the style template. If it is blank, the
                                                    // method returns without a message and no shortcut
                                                    // is added.
                                                    String itemThumbFileName = appConfig.getCurrentStyleTemplate().styleTemplateElementsDictionary.get("CVE_GVCellThumbDefaultShortcutImage");
                                                    if (StringUtils.isNullOrBlank(itemThumbFileName)) {
                                                        return;
                                                    }

                                                    // We have the file name. Now we need to know the path to the folder where it can be found.
                                                    String itemThumbInAssets = MINFileUtils.stringByAppendingPathComponent(appConfig.getCurrentStyleTemplateAssetsDirectoryOnDevice(), itemThumbFileName);
                                                    try {
                                                        // Only the file name is stored on the item, such as
                                                        // "Shortcut_3.png" for .../Shortcut_3.png. The
                                                        // directory is left out.
                                                        itemThumbnailImageName = FilenameUtils.getBaseName(itemThumbnailURL) + "." + FilenameUtils.getExtension(itemThumbnailURL);
                                                        // Copies the template's default image to the chosen
                                                        // slot. An IOException shows a toast and adds no
                                                        // item, so the album and the volume file stay
                                                        // unchanged.
                                                        FileUtils.copyFile(new File(itemThumbInAssets), new File(itemThumbnailURL));
                                                    } catch (IOException e) {
                                                        Toast.makeText(mActivity, R.string.shortcut_creation_failed, Toast.LENGTH_LONG).show();
                                                        return;
                                                    }

                                                    // A local custom-content item marked as downloaded.
                                                    // That marking lets it pass the options-button and
                                                    // drag checks that block items not downloaded, and
                                                    // keeps it free of the download watermark.
                                                    MINAlbumItem newItem = new MINAlbumItem();
                                                    newItem.itemThumbnailImageIsLocal = true;
                                                    newItem.itemDownloadedFileSuccessfully = true;
                                                    newItem.itemDownloadedThumbnailSuccessfully = true;
                                                    newItem.itemType = "TYPE_SHORTCUT";
                                                    newItem.itemDownloadedFileSuccessfully = true;
                                                    newItem.itemDownloadedThumbnailSuccessfully = true;
                                                    newItem.itemCustomContent = true;
                                                    newItem.setItemName(name);
                                                    newItem.setItemThumbnailImageName(itemThumbnailImageName);
                                                    newItem.itemHTML_URL = websiteAddress;

                                                    // Creation and modification dates are stamped with
                                                    // the same string, for example "03/14/2024
                                                    // 09:05:00", using the device's default locale and
                                                    // time zone.
                                                    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                                                    Date today = Calendar.getInstance().getTime();
                                                    String todayString = df.format(today);
                                                    newItem.itemCreationDate = todayString;
                                                    newItem.itemLastModificationDate = todayString;

                                                    // The -1 position argument is handed straight to
                                                    // addItemToAlbum.
                                                    album.addItemToAlbum(newItem, -1);

                                                    // Saves before refreshing, so the file holds the new
                                                    // item by the time notifyDataSetChanged rebuilds the
                                                    // caches and the grid redraws it.
                                                    mVolume.writeToDevice(); // Save the changes to the albumsarray for the volume to the device.
                                                    notifyDataSetChanged();
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            })
                                            .create();

                                    // now we need to add TextWatchers to the EditText objects in the dialog box
                                    shortcutNameEditText.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            // getButton returns null until the dialog is shown,
                                            // which is why each watcher checks for null. Typing in
                                            // the name field re-validates both fields together.
                                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            if (positiveButton != null) {
                                                String nameString = s.toString();
                                                String addressString = shortcutAddressEditText.getText().toString();

                                                // A blank name or address disables OK whatever the
                                                // other field holds.
                                                if (StringUtils.isNullOrBlank(nameString) || StringUtils.isNullOrBlank(addressString)) {
                                                    positiveButton.setEnabled(false);
                                                } else {
                                                    boolean isNetworkUrl = android.webkit.URLUtil.isNetworkUrl(addressString);
                                                    Log.d(TAG, "isNetworkUrl: " + isNetworkUrl + "    Value: " + addressString);

                                                    if (isNetworkUrl) {
                                                        positiveButton.setEnabled(true);
                                                    } else {
                                                        // When the raw text is not a network URL, OK is
                                                        // enabled only if guessUrl turns it into one. This
                                                        // is the same normalisation the OK handler later
                                                        // applies.
                                                        String guessURL = android.webkit.URLUtil.guessUrl(addressString);
                                                        boolean isGuessedUrl = android.webkit.URLUtil.isNetworkUrl(guessURL);

                                                        if (isGuessedUrl) {
                                                            positiveButton.setEnabled(true);
                                                        } else {
                                                            positiveButton.setEnabled(false);
                                                        }

                                                        Log.d(TAG, "isNetworkUrl (after guess): " + isGuessedUrl + "    Value: " + guessURL);
                                                    }
                                                }
                                            }
                                        }
                                    });

                                    // Mirror of the name watcher for the address field, so edits
                                    // to either field keep the OK button's state current.
                                    shortcutAddressEditText.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                            if (positiveButton != null) {
                                                String addressString = s.toString();
                                                String nameString = shortcutNameEditText.getText().toString();
                                                if (StringUtils.isNullOrBlank(nameString) || StringUtils.isNullOrBlank(addressString)) {
                                                    positiveButton.setEnabled(false);
                                                } else {
                                                    boolean isNetworkUrl = android.webkit.URLUtil.isNetworkUrl(addressString);
                                                    Log.d(TAG, "isNetworkUrl: " + isNetworkUrl + "    Value: " + addressString);
                                                    if (isNetworkUrl) {
                                                        positiveButton.setEnabled(true);
                                                    } else {
                                                        String guessURL = android.webkit.URLUtil.guessUrl(addressString);
                                                        boolean isGuessedUrl = android.webkit.URLUtil.isNetworkUrl(guessURL);
                                                        if (isGuessedUrl) {
                                                            positiveButton.setEnabled(true);
                                                        } else {
                                                            positiveButton.setEnabled(false);
                                                        }
                                                        Log.d(TAG, "isNetworkUrl (after guess): " + isGuessedUrl + "    Value: " + guessURL);
                                                    }
                                                }
                                            }
                                        }
                                    });

                                    // The OK button is disabled right after show, because both
                                    // fields start empty and the watchers run only when text
                                    // changes.
                                    alertDialog.show();
                                    // must do this after show(); the button does not exist before that
                                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    if (positiveButton != null) {
                                        positiveButton.setEnabled(false);
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                    });

                    addItemsBuilder.setCancelable(false);
                    AlertDialog addItemDialog = addItemsBuilder.create();
                    addItemDialog.show();
                }
            }
        });

        // Deletes the whole album after a confirmation dialog. The work is done on the volume file
        // and on mItems, not through mVolume.writeToDevice.
        ImageButton trashButton = (ImageButton) convertView.findViewById(R.id.buttonTrashAlbum);

        trashButton.setBackgroundColor(appConfig.getCurrentStyleTemplate().gvshButtonBackgroundColor);
        trashButton.setImageDrawable((appConfig.getCurrentStyleTemplate().gvshButton_Trash));
        trashButton.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        // Kept because inside the anonymous listeners this refers to the listener, not the
        // adapter.
        final StickyGridHeadersSimpleArrayAdapter<T> adapter = this;
        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment.currentMode == MINPageTypeGridFragment.MODE_STANDARD) {
                    new AlertDialog.Builder(mActivity)
                            .setTitle(R.string.verify_deletion)
                            .setMessage(R.string.confirm_album_delete)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Loads a fresh MINVolume from the JSON file and deletes the
                                    // album at the same index there. This relies on the file's
                                    // album order matching mItems.
                                    File file = new File(volumePath);
                                    try {
                                        MINVolume volume = new MINVolume(file);
                                        volume.albumsArray.remove(currentAlbumIndex);
                                        // The whole volume is rewritten from its toDictionary
                                        // JSON. A JSONException from loading or serialising is
                                        // only printed, and mItems is then left as it was.
                                        LoadData.SaveStringToFile(file, volume.toDictionary().toString());
                                        // mItems is the same list as mVolume.albumsArray, so this
                                        // single removal updates both. notifyDataSetChanged then
                                        // renumbers every later album's header index.
                                        adapter.mItems.remove(currentAlbumIndex);
                                        adapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, null)
                            .show();
                }
            }
        });

        // The import flow. Rows come from R.array.import_type_items, and the switch maps 0, 1 and
        // 2 to photo, video and Dropbox, so the array order must match.
        ImageButton importButton = (ImageButton) convertView.findViewById(R.id.buttonImport);

        importButton.setBackgroundColor(appConfig.getCurrentStyleTemplate().gvshButtonBackgroundColor);
        importButton.setImageDrawable((appConfig.getCurrentStyleTemplate().gvshButton_Import));
        importButton.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment.currentMode == MINPageTypeGridFragment.MODE_STANDARD) {
                    String[] importItems = mActivity.getResources().getStringArray(R.array.import_type_items);
                    // initialize alert dialog
                    AlertDialog.Builder importBuilder = new AlertDialog.Builder(mActivity);

                    // Setting Dialog Title
                    importBuilder.setTitle(R.string.import_title);
                    importBuilder.setItems(importItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The album name is attached to each import event. Photo and video
                            // imports log the same event name and differ only in the method called
                            // after logging.
                            WeakHashMap<String, String> map = new WeakHashMap<String, String>();
                            map.put("Album Name", album.getAlbumName());

                            switch (which) {
                                case 0: // Photo
                                    MINFlurryAgent.logEvent("Page View - Camera Roll Import", map, true);
                                    importPhoto(currentAlbumIndex, volumePath);
                                    break;
                                case 1: // Video
                                    MINFlurryAgent.logEvent("Page View - Camera Roll Import", map, true);
                                    importVideo(currentAlbumIndex, volumePath);
                                    break;
                                case 2: // Dropbox
                                    MINFlurryAgent.logEvent("Page View - Dropbox Import", map, true);
                                    importDropboxFiles(currentAlbumIndex, volumePath);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });

                    importBuilder.setCancelable(false);
                    AlertDialog importDialog = importBuilder.create();
                    importDialog.show();
                }
            }
        });

        return convertView;
    }

    @Override
    public MINAlbumItem getItem(int position) {
        // Returns the item cached for this grid position. The result is null for an empty album's
        // placeholder and for any position not in the cache.
        MINAlbumItem albumItem = null;
        if (mItemCache != null)
            albumItem = mItemCache.get(position);
        return albumItem;
    }

    @Override
    public void notifyDataSetChanged() {
        // Caches are rebuilt before the base class notifies observers. Otherwise the grid would
        // re-read getCount and getView from the old numbering.
        refreshCache();
        super.notifyDataSetChanged();
    }

    /**
     * Rebuilds all three position maps from scratch in one pass over mItems. Any null map is
     * recreated first, so the method can run during construction.
     */
    public void refreshCache() {
        if (mHeaderCache == null)
            mHeaderCache = new HashMap<Integer, Integer>();
        mHeaderCache.clear();

        if (mItemCache == null)
            mItemCache = new HashMap<Integer, MINAlbumItem>();
        mItemCache.clear();

        if (mRealPositions == null)
            mRealPositions = new HashMap<Integer, Integer>();
        mRealPositions.clear();

        // j is the running grid position across all albums; i is the album's index in mItems and
        // becomes the header id.
        int j = 0;
        int i = 0;

        if (mItems != null) {
            for (MINAlbum album : mItems) {
                int p = 0;
                // An album whose albumItemsArray is null adds no positions but still advances i, so
                // the header index i stays the album's index in mItems.
                if (album.albumItemsArray != null) {
                    // An empty album still gets one cell: its item is null and its real position
                    // is 0. That keeps its header visible and gives drops into the album a target.
                    if (album.albumItemsArray.size() == 0) {
                        mHeaderCache.put(j, i);
                        mItemCache.put(j, null);
                        mRealPositions.put(j, p);
                        j++;
                    }

                    // For example, albums A with 2 items, B empty and C with 1 item give position
                    // 0 (A, 0), 1 (A, 1), 2 (B placeholder), 3 (C, 0).
                    for (MINAlbumItem item : album.albumItemsArray) {
                        mHeaderCache.put(j, i);
                        mItemCache.put(j, item);
                        mRealPositions.put(j, p);
                        p++;
                        j++;
                    }
                }
                i++;
            }
        }

    }
    // This integer position indicates the position of the header across the whole grid, not just within the album.

    public MINAlbum getHeaderItem(int position) {
        // Uses the header index from refreshCache, which is the album's index in mItems.
        return mItems.get(mHeaderCache.get(position));
    }

    public int getHeaderItemId(int position) {
        // Unboxes the cached album index. A position outside 0 to getCount() minus 1 has no entry,
        // and the unboxing throws a NullPointerException.
        return mHeaderCache.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the grid position, so it is not stable: the same item gets a new id
        // whenever refreshCache renumbers.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cells follow a view-holder scheme: GridItemViews is built once per inflated cell and
        // fetched again from the tag when the view is recycled.
        GridItemViews views;
        View cellView = convertView;

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        if (convertView == null) {
            LayoutInflater vi = mActivity.getLayoutInflater();
            // Inflated with no parent, which is why layout params are set explicitly to the
            // template's cell width and height further down.
            cellView = vi.inflate(R.layout.album_item, null);
            views = new GridItemViews();

            views.thumbnailImageView = (ImageView) cellView.findViewById(R.id.itemThumbnailImage);
            views.downloadWatermark = (ImageView) cellView.findViewById(R.id.itemDownloadWatermark);
            views.selectedWatermark = (ImageView) cellView.findViewById(R.id.itemSelectedWatermark);
            views.progressBar = (ProgressBar) cellView.findViewById(R.id.itemProgressBar);
            views.itemTypeWatermark = (ImageView) cellView.findViewById(R.id.itemTypeWatermark);
            views.captionTextView = (TextView) cellView.findViewById(R.id.itemCaption);
            views.optionButton = (ImageButton) cellView.findViewById(R.id.optionButton);

            if (views.optionButton == null) {
                Log.d(TAG, "DEBUG WHITEBOARD: optionButton equals null");
            }

            // A resource id serves as the tag key, so this tag can sit next to the GridState tag
            // on the same view.
            cellView.setTag(R.string.GridViews, views);
        } else {
            views = (GridItemViews) cellView.getTag(R.string.GridViews);
        }
        //retrieve item using getHeaderItem

        final MINAlbum album = getHeaderItem(position);
        // The album index at bind time. Every cell's GridViewState records it together with the
        // grid position.
        final int albumPosition = getHeaderItemId(position);
        final StickyGridHeadersSimpleArrayAdapter<T> adapter = this;

        // Each bind installs a fresh drag listener on the cell. The listener treats this cell as a
        // drop target for items dragged from any cell.
        cellView.setOnDragListener(new View.OnDragListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public boolean onDrag(View v, DragEvent event) {
                int action = event.getAction();
                boolean dragResult = false;

                // This is a reference comparison. A cell whose own GridState tag is the very
                // object carried as the drag's local state ignores every event, so its
                // DRAG_STARTED returns false.
                if (v.getTag(R.string.GridState) != event.getLocalState()) {
                    GridViewState state = (GridViewState) event.getLocalState();
                    GridViewState moveState = (GridViewState) v.getTag(R.string.GridState);

                    // A drag whose state carries no item, as a placeholder's state does, is
                    // ignored.
                    if (state.item != null) {
                        // The state's itemLocation is a grid position, and mRealPositions turns it
                        // into an index within the album. For example, grid position 3 in the
                        // sample above maps to index 0 of C.
                        int fromPosition = mRealPositions.get(state.itemLocation);
                        int toPosition = mRealPositions.get(moveState.itemLocation);

                        int fromAlbum = state.albumLocation;
                        int toAlbum = moveState.albumLocation;

                        MINAlbum newFromAlbum = adapter.mItems.get(fromAlbum);
                        MINAlbum newToAlbum = adapter.mItems.get(toAlbum);

                        switch (action) {
                            // Returning true here is what keeps this cell receiving the rest of
                            // the drag's events. The shared previous-drop markers are reset for
                            // the new drag.
                            case DragEvent.ACTION_DRAG_STARTED: {
                                Log.d(TAG, "DRAG_AND_DROP: ACTION_DRAG_STARTED -> From: " + fromAlbum + ", " + fromPosition + "    To: " + toAlbum + ", " + toPosition);
                                previousFromAlbum = -1;
                                previousFromPosition = -1;
                                dragResult = true;
                            }
                            break;
                            case DragEvent.ACTION_DRAG_ENTERED: {
                                Log.d(TAG, "DRAG_AND_DROP: ACTION_DRAG_ENTERED -> From: " + fromAlbum + ", " + fromPosition + "    To: " + toAlbum + ", " + toPosition);
                            }
                            break;
                            case DragEvent.ACTION_DRAG_EXITED: {
                                Log.d(TAG, "DRAG_AND_DROP: ACTION_DRAG_EXITED -> From: " + fromAlbum + ", " + fromPosition + "    To: " + toAlbum + ", " + toPosition);
                            }
                            break;
                            case DragEvent.ACTION_DROP: {
                                // The source index must still lie inside the source album.
                                // Otherwise the drop is refused with false, for example when the
                                // album has shrunk since the drag began.
                                int numItemsInFromAlbum = newFromAlbum.albumItemsArray.size();
                                if (fromPosition >= 0 && fromPosition < numItemsInFromAlbum) {

                                    MINAlbumItem itemToMove = newFromAlbum.albumItemsArray.get(fromPosition);

                                    Log.d(TAG, "DRAG_AND_DROP: ACTION_DROP -> From: " + fromAlbum + ", " + fromPosition + "    To: " + toAlbum + ", " + toPosition);

                                    // Points the shared drag state at the drop target. Any later
                                    // event in the same drag then computes fromAlbum and
                                    // fromPosition from this target.
                                    state.albumLocation = moveState.albumLocation;
                                    state.itemLocation = moveState.itemLocation;

                                    // The first drop after DRAG_STARTED only records its target. A
                                    // further drop before the next DRAG_STARTED takes the recorded
                                    // target as its source and records the new target.
                                    if (previousFromPosition == -1) {
                                        previousFromAlbum = toAlbum;
                                        previousFromPosition = toPosition;
                                    } else {
                                        fromAlbum = previousFromAlbum;
                                        fromPosition = previousFromPosition;
                                        previousFromAlbum = toAlbum;
                                        previousFromPosition = toPosition;
                                    }

                                    // Items whose file is not downloaded cannot be moved. An alert
                                    // is shown and nothing changes.
                                    if (!itemToMove.itemDownloadedFileSuccessfully) {
                                        // Warn the user that the file does not exist locally.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                                .setTitle(R.string.alert)
                                                .setMessage(R.string.download_file_before_moving)
                                                .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });

                                        builder.show();
                                        return dragResult;
                                    }

                                    // Reordering inside one album is remove then insert, so the
                                    // item ends at toPosition in the new list. For example,
                                    // [a,b,c,d] moved from 0 to 2 gives [b,c,a,d].
                                    if (fromAlbum == toAlbum) {
                                        newFromAlbum.albumItemsArray.remove(fromPosition);
                                        newFromAlbum.albumItemsArray.add(toPosition, itemToMove);

                                        adapter.notifyDataSetChanged();

                                        // Persist the new item positions in size and order in the data files
                                        mVolume.writeToDevice();
                                    } else {
                                        // Step One - check if an item with the same GUID exists in the toAlbum
                                        // If it does, show an alert informing the user that the item already exists.
                                        boolean bDuplicateItemFound = false;

                                        // GUIDs are compared ignoring case. A match anywhere in
                                        // the target album blocks both the move and the copy.
                                        for (MINAlbumItem item : newToAlbum.albumItemsArray) {
                                            if (item.itemGUID.equalsIgnoreCase(itemToMove.itemGUID)) {
                                                bDuplicateItemFound = true;
                                            }
                                        }

                                        if (bDuplicateItemFound) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MINMainActivity.getSharedInstance());
                                            builder.setTitle(R.string.alert);
                                            builder.setMessage(R.string.item_already_exists);
                                            builder.setPositiveButton(R.string.continue_button,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            builder.show();
                                            return dragResult;
                                        }

                                        // Step Two - present the user with options (to copy or move)

                                        final int finalToPosition = toPosition;
                                        final int finalFromPosition = fromPosition;
                                        // The original itemIsCopy value is saved here, because the
                                        // copy choice puts it back after the dialog closes.
                                        boolean originalAlbumItemIsCopy = itemToMove.itemIsCopy;

                                        new AlertDialog.Builder(MINMainActivity.getSharedInstance())
                                                .setTitle(R.string.drag_and_drop)
                                                .setMessage(R.string.leave_copy_on_drag_and_drop)
                                                .setPositiveButton(R.string.move_item, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The move button takes the item out of the source
                                                        // index captured above and inserts it into the
                                                        // target album at the drop index. itemIsCopy is set
                                                        // to true in this branch as well.
                                                        itemToMove.itemIsCopy = true;
                                                        newFromAlbum.albumItemsArray.remove(finalFromPosition);
                                                        newToAlbum.albumItemsArray.add(finalToPosition, itemToMove);

                                                        adapter.notifyDataSetChanged();

                                                        mVolume.writeToDevice();
                                                    }
                                                })
                                                .setNegativeButton(R.string.copy_item, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The copy button builds a new item from the source
                                                        // entry and flags the copy. The original stays in
                                                        // place with its saved itemIsCopy value, and the
                                                        // copy is inserted at the drop index.
                                                        MINAlbumItem copyOfItem = new MINAlbumItem(newFromAlbum.albumItemsArray.get(finalFromPosition));
                                                        copyOfItem.itemIsCopy = true;
                                                        itemToMove.itemIsCopy = originalAlbumItemIsCopy;
                                                        newToAlbum.albumItemsArray.add(finalToPosition, copyOfItem);
                                                        adapter.notifyDataSetChanged();

                                                        mVolume.writeToDevice();
                                                    }
                                                })
                                                .show();
                                    }
                                } else {
                                    // dropping an item where no item originally existed
                                    dragResult = false;
                                }
                            }
                            break;
                            case DragEvent.ACTION_DRAG_ENDED: {
                                Log.d(TAG, "DRAG_AND_DROP: ACTION_DRAG_ENDED -> From: " + fromAlbum + ", " + fromPosition + "    To: " + toAlbum + ", " + toPosition);
                            }
                            break;
                        }
                    }
                }

                // DROP returns false on every path, including the case where a move or copy dialog
                // opens, because that dialog finishes only after the event has returned.
                return dragResult;
            }
        });

        views.captionTextView.setVisibility(View.VISIBLE);

        // A recycled view may have been a placeholder at alpha 0, so full opacity is restored
        // before binding.
        cellView.setAlpha(1.0f);

        MINAlbumItem albumItem = getItem(position);

        if (albumItem == null) {
            // A placeholder cell is fully transparent and has no caption or options button, but it
            // keeps its size and a drop listener. Items can therefore be dragged into an empty
            // album.
            cellView.setAlpha(0.0f);
            views.captionTextView.setVisibility(View.INVISIBLE);
            views.optionButton.setVisibility(View.INVISIBLE);

            AbsListView.LayoutParams params = new AbsListView.LayoutParams(appConfig.getCurrentStyleTemplate().cellWidth, appConfig.getCurrentStyleTemplate().cellHeight);
            cellView.setLayoutParams(params);

            albumItem = null;
            // The placeholder's state carries a null item. That null stops a drag that starts from
            // this cell, while the cell still serves as a drop target.
            GridViewState state = new GridViewState(volumeJSONPath, mPageItem, album, albumPosition, albumItem, position);
            cellView.setTag(R.string.GridState, state);

        } else {
            views.captionTextView.setVisibility(View.VISIBLE);
            views.optionButton.setVisibility(View.VISIBLE);

            ImageView thumbnailImageView = views.thumbnailImageView;
            ImageView downloadWatermark = views.downloadWatermark;
            ImageView selectedView = views.selectedWatermark;
            ImageView itemTypeWatermark = views.itemTypeWatermark;
            final TextView captionTextView = views.captionTextView;
            final ImageButton optionButton = views.optionButton;

            thumbnailImageView.setBackgroundColor(appConfig.getCurrentStyleTemplate().gvCellLabelBackgroundColor);

            final MINAlbumItem selectedAlbumItem = albumItem;
            // The options button's tag holds the bound item, which is replaced on every bind of a
            // recycled view.
            optionButton.setTag(albumItem);

            captionTextView.setBackgroundColor(appConfig.getCurrentStyleTemplate().gvCellLabelBackgroundColor);
            captionTextView.setTextSize(appConfig.getCurrentStyleTemplate().gvCellLabelFontSize);
            captionTextView.setTypeface(appConfig.getCurrentStyleTemplate().gvCellLabelFontTypeface);
            captionTextView.setTextColor(appConfig.getCurrentStyleTemplate().gvCellLabelTextColor);

            // This state is compared by reference in the drag listener, and its grid position is
            // mapped through mRealPositions when the item is dragged or dropped on.
            GridViewState state = new GridViewState(volumeJSONPath, mPageItem, album, albumPosition, albumItem, position);
            cellView.setTag(R.string.GridState, state);

            if (albumItem.itemType.equals("TYPE_WHITEBOARD")) {
                Log.d(TAG, "DEBUG WHITEBOARD: " + albumItem.getItemName() + "     Downloaded: " + albumItem.itemDownloadedFileSuccessfully );
            }

            optionButton.setBackgroundColor(appConfig.getCurrentStyleTemplate().gvCellLabelBackgroundColor);

            // The options icon appears only for downloaded items. Otherwise the button stays
            // visible but shows no image, and a tap only logs.
            if (albumItem.itemDownloadedFileSuccessfully) {
                Drawable optionsDrawable = appConfig.getCurrentStyleTemplate().gvCellButton_Options;
                if (optionsDrawable == null)
                    Log.d(TAG, "DEBUG WHITEBOARD: gvCellButton_Options is null");

                optionButton.setImageDrawable((appConfig.getCurrentStyleTemplate().gvCellButton_Options));
                if (albumItem.itemType.equals("TYPE_WHITEBOARD")) {
                    Log.d(TAG, "DEBUG WHITEBOARD: " + albumItem.getItemName() + "     ITEM DOWNLOADED SUCCESSFULLY" );
                }
            } else {
                optionButton.setImageDrawable(null);
                if (albumItem.itemType.equals("TYPE_WHITEBOARD")) {
                    Log.d(TAG, "DEBUG WHITEBOARD: " + albumItem.getItemName() + "     ITEM NOT DOWNLOADED SUCCESSFULLY" );
                }
            }

            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MINAlbumItem item = (MINAlbumItem) v.getTag();

                    // Both checks are read at click time. The popup opens only for a downloaded
                    // item while the grid is in MODE_STANDARD.
                    if (selectedAlbumItem.itemDownloadedFileSuccessfully && mFragment.currentMode == MINPageTypeGridFragment.MODE_STANDARD) {
                        mFragment.currentAlbum = album;
                        mFragment.currentAlbumItem = selectedAlbumItem;
                        mFragment.currentMode = MINPageTypeGridFragment.MODE_EDIT_SINGLE_ITEM;
                        // The fragment is switched to single-item edit mode and the grid is frozen
                        // before the popup opens. Every menu choice and dismissal returns to
                        // MODE_STANDARD and clears the selection.
                        mFragment.freezeGridView();

                        PopupMenu popupMenu = new PopupMenu(MINMainActivity.getSharedInstance(), optionButton);
                        MenuInflater inflater = popupMenu.getMenuInflater();
                        inflater.inflate(R.menu.gridview_edit_menu_single_item, popupMenu.getMenu());

                        popupMenu.setOnMenuItemClickListener(
                                new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        boolean choiceHandled = false;
                                        int itemID = item.getItemId();

                                        // Delete, Share and Edit each hand off to the fragment and
                                        // report the choice as handled. Any other menu id returns
                                        // false.
                                        switch (itemID) {
                                            case R.id.MenuItemDelete:
                                                MINPageTypeGridFragment.deleteItem(mFragment, album, selectedAlbumItem);
                                                mFragment.currentMode = MINPageTypeGridFragment.MODE_STANDARD;
                                                mFragment.clearSelectedItems();
                                                choiceHandled = true;
                                                break;
                                            case R.id.MenuItemShare:
                                                // share this album item
                                                onShareClick(selectedAlbumItem);
                                                mFragment.currentMode = MINPageTypeGridFragment.MODE_STANDARD;
                                                mFragment.clearSelectedItems();
                                                choiceHandled = true;
                                                break;
                                            case R.id.MenuItemEdit:
                                                MINPageTypeGridFragment.launchAlbumItemDetails(mFragment, selectedAlbumItem, mPageItem.pageConfigFileName);
                                                mFragment.currentMode = MINPageTypeGridFragment.MODE_STANDARD;
                                                mFragment.clearSelectedItems();
                                                choiceHandled = true;
                                                break;
                                            default:
                                                break;
                                        }

                                        return choiceHandled;
                                    }
                                });
                        // Backing out without a choice leaves the grid as a choice does.
                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                mFragment.currentMode = MINPageTypeGridFragment.MODE_STANDARD;
                                mFragment.clearSelectedItems();
                            }
                        });

                        popupMenu.show();
                    } else {
                        Log.d(TAG, "Album Item Name: " + selectedAlbumItem.getItemName() + " -> NOT DOWNLOADED");
                    }
                }
            });

            Drawable thumbnailImage = albumItem.getThumbnailDrawable();
            // The thumbnail is set on every bind. A recycled cell never keeps the previous item's
            // image.
            thumbnailImageView.setImageDrawable(thumbnailImage);

            selectedView.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkSelectedImage);
            // The lookup is by grid position, matching how mSelectedItems is stored.
            if (mSelectedItems.contains(position)) {
                selectedView.setVisibility(View.VISIBLE);
            } else {
                selectedView.setVisibility(View.INVISIBLE);
            }

            // The download badge appears only for items not downloaded that are not custom
            // content. New shortcuts are marked both downloaded and custom, so they never show it.
            if (!albumItem.itemDownloadedFileSuccessfully && !albumItem.itemCustomContent) {
                downloadWatermark.setVisibility(View.VISIBLE);
                downloadWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkDownloadImage);
            } else {
                downloadWatermark.setVisibility(View.INVISIBLE);
            }

            if (albumItem.itemDownloadedFileSuccessfully) {
                // An item not downloaded is drawn at half opacity, while the cell itself stays at
                // the alpha set above.
                thumbnailImageView.setAlpha(1.0f);
            } else {
                thumbnailImageView.setAlpha(0.5f);
            }

            // 2: the item is currently downloading
            if (albumItem.downloadStatus == MINAlbumItem.kDownloadStatus_Downloading) {
                // Shown only during kDownloadStatus_Downloading. The progress value itself is not
                // set here.
                views.progressBar.setVisibility(View.VISIBLE);
                views.progressBar.setIndeterminate(false);
            } else {
                views.progressBar.setVisibility(View.INVISIBLE);
            }

            itemTypeWatermark.setBackgroundColor(appConfig.getCurrentStyleTemplate().gvCellLabelBackgroundColor);

            // The type badge is chosen by exact, case-sensitive string equality with the TYPE_
            // constants.
            if (albumItem.itemType.equals("TYPE_PHOTO")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkPhotoImage);
            } else if (albumItem.itemType.equals("TYPE_VIDEO")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkVideoImage);
            } else if (albumItem.itemType.equals("TYPE_PDF")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkPDFImage);
            } else if (albumItem.itemType.equals("TYPE_AUDIO")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkAudioImage);
            } else if (albumItem.itemType.equals("TYPE_HTML")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkHTMLImage);
            } else if (albumItem.itemType.equals("TYPE_WHITEBOARD")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkWhiteboardImage);
            } else if (albumItem.itemType.equals("TYPE_NAVIGATE_TO_PAGE")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkNavigateToPageImage);
            } else if (albumItem.itemType.equals("TYPE_SHORTCUT")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkShortcutImage);
            } else if (albumItem.itemType.equals("TYPE_MAP")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkMapImage);
            } else if (albumItem.itemType.equals("TYPE_BROADCAST")) {
                itemTypeWatermark.setVisibility(View.VISIBLE);
                itemTypeWatermark.setImageDrawable(appConfig.getCurrentStyleTemplate().gvCellWatermarkBroadcastImage);
            }

            // 1: the item is queued for download
            if (albumItem.downloadStatus == MINAlbumItem.kDownloadStatus_Queued) {
                // A queued item shows the queued text instead of its name until its status changes
                // and the cell is bound again.
                captionTextView.setText(R.string.queued_for_download);
            } else {
                captionTextView.setText(albumItem.getItemName());
            }

            // The same template cell size is used for placeholders, so every cell in the grid has
            // equal dimensions.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(appConfig.getCurrentStyleTemplate().cellWidth, appConfig.getCurrentStyleTemplate().cellHeight);
            cellView.setLayoutParams(params);
        }
        return cellView;
    }

    /**
     * Stores the album list, builds the header inflater and fills the caches, so getCount is
     * correct as soon as the constructor returns. The header and item resource arguments are not
     * read.
     */
    private void init(Context context, List<MINAlbum> items, int headerResId, int itemResId) {
        mItems = items;
        mInflater = LayoutInflater.from(context);

        refreshCache();
    }
    /**
     * Static, so the drop bookkeeping is shared by every adapter instance. DRAG_STARTED sets both
     * back to -1, and ACTION_DROP reads and updates them.
     */
    public static int previousFromPosition = -1;
    public static int previousFromAlbum = -1;

    /**
     * Wraps the single item in a one-element list so the fragment's list-based share path handles
     * it.
     */
    public void onShareClick(MINAlbumItem albumItem) {
        List<MINAlbumItem> albumItemsArray = new ArrayList<MINAlbumItem>();
        albumItemsArray.add(albumItem);
        mFragment.shareAlbumItemList(albumItemsArray);
    }

    /**
     * Holder for one cell's child views, found once at inflation and reused while the cell is
     * recycled.
     */
    public class GridItemViews {

        public ImageView thumbnailImageView;
        public ImageView selectedWatermark;
        public ImageView downloadWatermark;
        public ImageView itemTypeWatermark;
        public TextView captionTextView;
        public ImageButton optionButton;
        public ProgressBar progressBar;
    }
    /**
     * The simple class name used as the tag for every log line written by this adapter.
     */
    protected static final String TAG = StickyGridHeadersSimpleArrayAdapter.class.getSimpleName();
}
