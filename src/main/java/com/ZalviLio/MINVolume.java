/*
 * Keeps a named list of albums that is saved to and loaded from a JSON file, and keeps the media
 * files on the device in step with the items those albums reference. toDictionary and
 * fromDictionary map the volume to a JSON object holding a name and an array of albums.
 * writeToDevice and loadFromDevice move that JSON through volumeFileURL under one static lock.
 * Adding or replacing an item finds its album by GUID, or creates one from the source album's
 * metadata, then sets download flags by item type. Removal methods take albums or items out of
 * albumsArray before deleting files, because deleteUnreferencedFiles keeps any name still used by
 * an item left in the volume.
 */
package com.ZalviLio;

import android.util.Log;

import com.eltatia.common.LoadData;
import com.eltatia.common.StringUtils;
import com.model.MINAppConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINVolume {
	private final String TAG = getClass().getSimpleName();

	/**
	 * JSON keys used by both toDictionary and fromDictionary; renaming one means files written
	 * earlier lose that value when read back.
	 */
	public static final String kVolumeName = "VolumeName";
	public static final String kAlbums = "Albums";

	/**
	 * Static, so loads and writes of every MINVolume, even of different files, run one at a time;
	 * the methods that change albumsArray don't take this lock.
	 */
	private final static Object syncObject = new Object();

	public String volumeName;
	public List<MINAlbum> albumsArray;
	public String volumeFileURL; // file the volume is saved to
	public boolean bChangesOnUpdate;

	// Constructor
	public MINVolume() {
		// volumeFileURL stays null here and must be set before writeToDevice is called.
		albumsArray = new ArrayList<MINAlbum>();
	}

	// Constructor
	public MINVolume(File configFileOnDevice) throws JSONException {
		// The path is kept so that writeToDevice later writes back to the same file that was read.
		this.volumeFileURL = configFileOnDevice.getAbsolutePath();
		// A file that is missing or can't be read leaves the volume with no albums.
		albumsArray = new ArrayList<MINAlbum>();
		loadFromDevice(configFileOnDevice);
	}

	/**
	 * Replaces albumsArray rather than appending to it, so loading twice gives no duplicates. A
	 * missing VolumeName gives "" through optString. A missing or non-array Albums throws, is
	 * caught, and returns false with an empty list. True is returned only after every element has
	 * been added.
	 */
	public boolean fromDictionary(JSONObject jsonDict) {
		boolean bSuccess = false;
		try {
			volumeName = jsonDict.optString(kVolumeName);

			albumsArray = new ArrayList<MINAlbum>();
			JSONArray array = jsonDict.getJSONArray(kAlbums);
			for (int i = 0; i < array.length(); i++) {
				albumsArray.add(new MINAlbum(array.getJSONObject(i)));
			}
			bSuccess = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bSuccess;
	}

	/**
	 * Album order is kept. org.json's put with a null value leaves the key out, so a null
	 * volumeName reads back as "".
	 */
	public JSONObject toDictionary() throws JSONException {
		JSONObject volumeJSONObject = new JSONObject();

		volumeJSONObject.put(kVolumeName, volumeName);

		JSONArray albumsJSONArray = new JSONArray();
		for (MINAlbum a : albumsArray) {
			albumsJSONArray.put(a.toDictionary());
		}
		volumeJSONObject.put(kAlbums, albumsJSONArray);

		return volumeJSONObject;
	}

	/**
	 * The item added is a fresh copy of itemSource's metadata, not itemSource itself. The three
	 * flag blocks run in order and later ones win. For example, a TYPE_MAP item with a local
	 * thumbnail is first set Not_Downloaded and then Downloaded. A missing album is created from
	 * albumSource and appended. The album that holds the new item is returned.
	 */
	public MINAlbum addNewItem(MINAlbum albumSource, MINAlbumItem itemSource, int atIndex) {
		boolean bAlbumFound = false;
		MINAlbum newAlbum = null;

		for (MINAlbum a : albumsArray) {
			if (a.albumGUID.equalsIgnoreCase(albumSource.albumGUID)) {
				newAlbum = a;
				bAlbumFound = true;
				break;
			}
		}

		if (!bAlbumFound) {
			newAlbum = new MINAlbum();
			newAlbum.copyAlbumMetaData(albumSource);
			addAlbumToVolume(newAlbum, -1);
		}

		MINAlbumItem newAlbumItem = new MINAlbumItem();

		newAlbumItem.copyAlbumItemMetaData(itemSource);

		if (itemSource.itemThumbnailImageIsLocal) {
			newAlbumItem.itemDownloadedFileSuccessfully = false;

			newAlbumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Not_Downloaded;
			newAlbumItem.itemThumbnailImageIsLocal = true;
		}

		// Runs after the local-thumbnail block, so a deleted item ends up marked fully downloaded
		// even when its thumbnail is local.
		if (itemSource.itemLibraryStatus == MINAlbumItem.kLibraryStatus_Delete) {
			newAlbumItem.itemDownloadedFileSuccessfully = true;
			newAlbumItem.itemDownloadedThumbnailSuccessfully = true;

			newAlbumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Downloaded;
			newAlbumItem.itemThumbnailImageIsLocal = true;
		}

		// All "local" items do not need to download files so set values accordingly
		if (newAlbumItem.itemType.equalsIgnoreCase("TYPE_DUMMY")
				|| newAlbumItem.itemType.equalsIgnoreCase("TYPE_MAP")
				|| newAlbumItem.itemType.equalsIgnoreCase("TYPE_NAVIGATE_TO_PAGE")
				|| newAlbumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT")) {
			newAlbumItem.itemDownloadedFileSuccessfully = true;
			newAlbumItem.itemDownloadedThumbnailSuccessfully = true;

			newAlbumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Downloaded;
		}

		// The item goes in only after all flags are set; atIndex is handed to the album unchanged.
		newAlbum.addItemToAlbum(newAlbumItem, atIndex);

		return newAlbum;
	}

	/**
	 * -1 appends. Any other index inserts there and shifts later albums, and ArrayList throws when
	 * the index is past the end. A null album is ignored and returns false.
	 */
	public boolean addAlbumToVolume(MINAlbum album, int atIndex) {
		boolean bSuccess = false;

		if (album != null) {
			if (albumsArray == null) {
				albumsArray = new ArrayList<MINAlbum>();

				albumsArray.add(album);
			} else {
				if (atIndex == -1) {
					albumsArray.add(album);
				} else {
					albumsArray.add(atIndex, album);
				}

				bSuccess = true;
			}
		}

		return bSuccess;
	}

	/**
	 * Matches GUIDs ignoring case and skips device albums whose GUID is null or blank.
	 */
	public static boolean doesAlbumAlreadyExistOnDevice(MINAlbum albumOnServer, MINVolume volumeOnDevice) {
		boolean bAlbumAlreadyExists = false;
		for (MINAlbum a : volumeOnDevice.albumsArray) {
			if (!StringUtils.isNullOrBlank(a.albumGUID) && a.albumGUID.equalsIgnoreCase(albumOnServer.albumGUID)) {
				bAlbumAlreadyExists = true;
				break;
			}
		}

		return bAlbumAlreadyExists;
	}

	/**
	 * Finds or creates the album the same way addNewItem does, so a missing album is added even if
	 * no item ends up in it. Nothing is replaced unless the source thumbnail is local and an item
	 * with the same GUID, ignoring case, already exists. An item that doesn't exist yet is not
	 * added.
	 */
	public void replaceItemWithNewerVersion(MINAlbum srcAlbum, MINAlbumItem srcAlbumItem) {
		boolean bAlbumFound = false;
		MINAlbum theFoundAlbum = null;

		for (MINAlbum a : albumsArray) {
			if (a.albumGUID.equalsIgnoreCase(srcAlbum.albumGUID)) {
				theFoundAlbum = a;
				bAlbumFound = true;
				break;
			}
		}

		if (!bAlbumFound) {
			theFoundAlbum = new MINAlbum();
			theFoundAlbum.copyAlbumMetaData(srcAlbum);
			addAlbumToVolume(theFoundAlbum, -1);
		}

		MINAlbumItem newAlbumItem = new MINAlbumItem();

		newAlbumItem.copyAlbumItemMetaData(srcAlbumItem);

		if (srcAlbumItem.itemThumbnailImageIsLocal) {
			// Declared outside the loop so that after the break it holds the index of the match;
			// bAlbumFound is reused here as the item-found flag.
			int i;
			bAlbumFound = false;

			for (i = 0; i < theFoundAlbum.albumItemsArray.size(); i++) {
				MINAlbumItem aItem = theFoundAlbum.albumItemsArray.get(i);
				if (aItem.itemGUID.equalsIgnoreCase(srcAlbumItem.itemGUID)) {
					bAlbumFound = true;
					break;
				}
			}

			if (bAlbumFound) {
				// set keeps the item's position and takes the old item out of the volume before
				// the cleanup. From then on only names used by the new item or by other items
				// count as referenced and survive.
				MINAlbumItem oldAlbumItem = theFoundAlbum.albumItemsArray.set(i, newAlbumItem);

				// delete unreferenced files
				List<String> itemFileNamesArray = new ArrayList<String>();
				List<String> customItemFileNamesArray = new ArrayList<String>();

				if (oldAlbumItem != null && oldAlbumItem.getItemThumbnailImageSimpleName() != null
						&& oldAlbumItem.getItemFileSimpleName() != null) {
					if (oldAlbumItem.itemCustomContent) {
						customItemFileNamesArray.add(oldAlbumItem.getItemThumbnailImageSimpleName());
						customItemFileNamesArray.add(oldAlbumItem.getItemFileSimpleName());
					} else {
						itemFileNamesArray.add(oldAlbumItem.getItemThumbnailImageSimpleName());
						itemFileNamesArray.add(oldAlbumItem.getItemFileSimpleName());
					}

					deleteUnreferencedFiles(itemFileNamesArray, customItemFileNamesArray);
				}

				if (oldAlbumItem != null && oldAlbumItem.getItemFileSimpleName() != null) {
					if (oldAlbumItem.itemType.equals("TYPE_HTML")) {
						if (oldAlbumItem.getItemFileURLOnDevice() != null) {
							File file = new File(oldAlbumItem.getItemFileURLOnDevice());

							String expandedHTMLDirectoryOnDevice = file.getAbsolutePath();
							expandedHTMLDirectoryOnDevice = expandedHTMLDirectoryOnDevice.substring(0,
									expandedHTMLDirectoryOnDevice.lastIndexOf('.'));
							File toRemove = new File(expandedHTMLDirectoryOnDevice);
							FileUtils.deleteQuietly(toRemove);
						}
					}

					// The new item's file at its device path is also deleted; the flags below then
					// mark it not downloaded unless its type is one of the local ones.
					if (newAlbumItem.getItemFileURLOnDevice() != null) {
						File file = new File(newAlbumItem.getItemFileURLOnDevice());
						file.delete();
					}
				}

				// All "local" items do not need to download files so set values accordingly
				if (newAlbumItem.itemType.equalsIgnoreCase("TYPE_DUMMY")
						|| newAlbumItem.itemType.equalsIgnoreCase("TYPE_MAP")
						|| newAlbumItem.itemType.equalsIgnoreCase("TYPE_NAVIGATE_TO_PAGE")
						|| newAlbumItem.itemType.equalsIgnoreCase("TYPE_SHORTCUT")) {
					newAlbumItem.itemDownloadedFileSuccessfully = true;
					newAlbumItem.itemDownloadedThumbnailSuccessfully = true;

					newAlbumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Downloaded;
				} else {
					newAlbumItem.itemDownloadedFileSuccessfully = false;

					newAlbumItem.downloadStatus = MINAlbumItem.kDownloadStatus_Not_Downloaded;
					newAlbumItem.itemThumbnailImageIsLocal = true;
				}
			}
		}

	}

	public void removeAllAlbums() {
		// The albums leave the volume first, so their own names no longer keep their files.
		List<MINAlbum> removedAlbums = albumsArray;
		albumsArray = new ArrayList<MINAlbum>();

		// With albumsArray already empty, deleteUnreferencedFiles finds no reference for any name,
		// so every item's thumbnail and file are deleted.
		for (MINAlbum album : removedAlbums) {
			for (MINAlbumItem albumItem : album.albumItemsArray) {
				deleteAlbumItemFiles(albumItem);
			}
		}
	}

	/**
	 * The GUID match here is exact and case-sensitive, unlike getAlbum, and only the first match
	 * is removed.
	 */
	public void removeAlbumFromVolume(MINAlbum albumToRemove) {
		boolean bAlbumFound = false;
		MINAlbum foundAlbum = null;
		for (MINAlbum album : albumsArray) {
			if (album.albumGUID.equals(albumToRemove.albumGUID)) {
				bAlbumFound = true;
				foundAlbum = album;
				break;
			}
		}

		if (bAlbumFound) {
			albumsArray.remove(foundAlbum);

			// delete all the files for this album's items, now that the album no longer keeps them
			for (MINAlbumItem albumItem : foundAlbum.albumItemsArray) {
				deleteAlbumItemFiles(albumItem);
			}
		}
	}

	/**
	 * Deletes files only; it doesn't take the item out of any album. If the item is still in the
	 * volume, its own names count as referenced and nothing is deleted. Both names must be
	 * non-null before either is deleted, and custom content uses the custom directory.
	 */
	public void deleteAlbumItemFiles(MINAlbumItem itemToRemove) {
		List<String> itemFileNamesArray = new ArrayList<String>();
		List<String> customItemFileNamesArray = new ArrayList<String>();

		if (itemToRemove != null && itemToRemove.getItemThumbnailImageSimpleName() != null
				&& itemToRemove.getItemFileSimpleName() != null) {
			if (itemToRemove.itemCustomContent) {
				customItemFileNamesArray.add(itemToRemove.getItemThumbnailImageSimpleName());
				customItemFileNamesArray.add(itemToRemove.getItemFileSimpleName());
			} else {
				itemFileNamesArray.add(itemToRemove.getItemThumbnailImageSimpleName());
				itemFileNamesArray.add(itemToRemove.getItemFileSimpleName());
			}

			deleteUnreferencedFiles(itemFileNamesArray, customItemFileNamesArray);
		}

		if (itemToRemove != null && itemToRemove.getItemFileSimpleName() != null) {
			if (itemToRemove.itemType.equals("TYPE_HTML")) {
				if (itemToRemove.getItemFileURLOnDevice() != null) {
					File file = new File(itemToRemove.getItemFileURLOnDevice());

					// The expanded HTML directory is the file path minus its extension, e.g.
					// "/content/page.zip" becomes "/content/page"; it goes with everything in it.
					String expandedHTMLDirectoryOnDevice = file.getAbsolutePath();
					expandedHTMLDirectoryOnDevice = expandedHTMLDirectoryOnDevice.substring(0,
							expandedHTMLDirectoryOnDevice.lastIndexOf('.'));
					File toRemove = new File(expandedHTMLDirectoryOnDevice);
					FileUtils.deleteQuietly(toRemove);
				}
			}
		}
	}

	/**
	 * Returns the first album whose GUID matches ignoring case, or null when none does.
	 */
	public MINAlbum getAlbum(String albumGUID) {
		MINAlbum foundAlbum = null;
		for (MINAlbum album : albumsArray) {
			if (album.albumGUID.equalsIgnoreCase(albumGUID)) {
				foundAlbum = album;
				break;
			}
		}

		return foundAlbum;
	}

	public void removeAlbumItemFromAlbum(MINAlbumItem item, MINAlbum album) {
		for (MINAlbumItem albumItem : album.albumItemsArray) {
			if (albumItem.itemGUID.equals(item.itemGUID)) {
				// The break right after removing is needed, because continuing the for-each over a
				// list changed inside it throws ConcurrentModificationException.
				album.albumItemsArray.remove(albumItem);
				deleteAlbumItemFiles(albumItem);

				break;
			}
		}
	}

	/**
	 * The break leaves only the inner loop, so a matching item is removed from every album that
	 * holds one, at most once per album.
	 */
	public void removeAlbumItemFromVolume(MINAlbumItem item) {
		for (MINAlbum fromAlbum : albumsArray) {
			for (MINAlbumItem albumItem : fromAlbum.albumItemsArray) {
				if (albumItem.itemGUID.equals(item.itemGUID)) {
					fromAlbum.albumItemsArray.remove(albumItem);
					deleteAlbumItemFiles(albumItem);
					break;
				}
			}
		}
	}

	/**
	 * For each name, every item in every album is checked against both its thumbnail and file
	 * names, and the file is deleted only when nothing matches. For example, removing an item with
	 * thumbnail "a.jpg" keeps a.jpg while another item still uses it. Regular names resolve under
	 * currentMarketContentOnDevice and custom names under currentMarketCustomContentOnDevice.
	 */
	public void deleteUnreferencedFiles(List<String> itemFileNamesArray, List<String> customFileNamesArray) {
		MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

		for (String mediaFileName : itemFileNamesArray) {
			boolean bIsMediaFileNameReferenced = false;

			for (MINAlbum album : albumsArray) {
				for (MINAlbumItem albumItem : album.albumItemsArray) {
					if (mediaFileName.equals(albumItem.getItemThumbnailImageSimpleName())) {
						bIsMediaFileNameReferenced = true;
						break;
					}

					if (mediaFileName.equals(albumItem.getItemFileSimpleName())) {
						bIsMediaFileNameReferenced = true;
						break;
					}
				}

				if (bIsMediaFileNameReferenced) {
					break;
				}
			}

			if (!bIsMediaFileNameReferenced) {
				File file = new File(appConfig.currentMarketContentOnDevice, mediaFileName);
				file.delete();
			}
		}

		for (String mediaFileName : customFileNamesArray) {
			boolean bIsMediaFileNameReferenced = false;

			for (MINAlbum album : albumsArray) {
				for (MINAlbumItem albumItem : album.albumItemsArray) {
					if (mediaFileName.equals(albumItem.getItemThumbnailImageSimpleName())) {
						bIsMediaFileNameReferenced = true;
						break;
					}

					if (mediaFileName.equals(albumItem.getItemFileSimpleName())) {
						bIsMediaFileNameReferenced = true;
						break;
					}
				}

				if (bIsMediaFileNameReferenced) {
					break;
				}
			}

			if (!bIsMediaFileNameReferenced) {
				File file = new File(appConfig.currentMarketCustomContentOnDevice, mediaFileName);
				file.delete();
			}
		}
	}

	/**
	 * FileWriter without append replaces the whole file. Success means the file exists after
	 * closing, and IO or JSON errors are caught and return false.
	 */
	public boolean writeToDevice() {
		boolean bSuccess = false;

		try {

			synchronized (syncObject) {
				JSONObject theObject = this.toDictionary();

				if (theObject != null) {
					File file = new File(volumeFileURL);
					FileWriter writer = new FileWriter(file);

					writer.write(theObject.toString());
					writer.flush();
					writer.close();

					bSuccess = file.exists();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bSuccess;
	}

	/**
	 * A missing file is logged and returns false, leaving albumsArray as it was. The whole file is
	 * read as one string and parsed, and a parse error returns false.
	 */
	public boolean loadFromDevice(File configFileOnDevice) {
		boolean bSuccess = false;

		try {
			if (configFileOnDevice.exists()) {
				synchronized (syncObject) {

					JSONObject volumeJSONObject = new JSONObject(LoadData.GetFileAsString(configFileOnDevice));
					bSuccess = fromDictionary(volumeJSONObject);
				}
			} else {
				Log.d(TAG, "MINVolume:readFromLocalDevice - configFileOnDevice does not exist: "
						+ configFileOnDevice);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bSuccess;
	}

}
