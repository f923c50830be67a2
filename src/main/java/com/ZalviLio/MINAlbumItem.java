/*
 * Models one album entry, such as a photo, video, document, web page, whiteboard, shortcut or map,
 * with its file and thumbnail locations on the device and the server, its download state and its
 * translated name and description. An item is built empty, built from local paths, copied from
 * another item, or rebuilt from a JSON object by fromDictionary. toDictionary writes the same keys
 * back, and copyAlbumItemMetaData uses that round trip to overwrite one item with another's data.
 * File and thumbnail names pass through setters that derive a simple name and an external flag,
 * then fill any blank device or server URL from the content folders in the shared
 * MINAppConfiguration. The URL getters compute and store a value whenever it is blank, so reading
 * them can change the object.
 */
package com.ZalviLio;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.BrinoRa.DropboxMetadata;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINLocalizationUtils;
import com.eltatia.common.MINMapData;
import com.eltatia.common.StringUtils;
import com.eltatia.common.Utils;
import com.model.MINAppConfiguration;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MINAlbumItem {

	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Item type values stored in itemType. Constructors and fromDictionary compare them ignoring
	 * case, and treat whiteboard, navigate-to-page, shortcut and map items as already downloaded.
	 */
	public static final String kTYPE_PHOTO = "TYPE_PHOTO";
	public static final String kTYPE_VIDEO = "TYPE_VIDEO";
	public static final String kTYPE_AUDIO = "TYPE_AUDIO";
	public static final String kTYPE_HTML = "TYPE_HTML";
	public static final String kTYPE_PDF = "TYPE_PDF";
	public static final String kTYPE_WORD = "TYPE_WORD";
	public static final String kTYPE_EXCEL = "TYPE_EXCEL";
	public static final String kTYPE_POWERPOINT = "TYPE_POWERPOINT";
	public static final String kTYPE_BROADCAST = "TYPE_BROADCAST";
	public static final String kTYPE_WHITEBOARD = "TYPE_WHITEBOARD";
	public static final String kTYPE_NAVIGATE_TO_PAGE = "TYPE_NAVIGATE_TO_PAGE";
	public static final String kTYPE_SHORTCUT = "TYPE_SHORTCUT";
	public static final String kTYPE_DUMMY = "TYPE_DUMMY";
	public static final String kTYPE_MAP = "TYPE_MAP";
	
	/**
	 * Values held in itemLibraryStatus. fromDictionary falls back to kLibraryStatus_Unknown (0)
	 * when the key is absent.
	 */
	public static final int kLibraryStatus_Unknown = 0;
	public static final int kLibraryStatus_NewItem = 1;
	public static final int kLibraryStatus_Duplicate = 2;
	public static final int kLibraryStatus_NewerVersionAvailable = 3;
	public static final int kLibraryStatus_Delete = 4;
	public static final int kLibraryStatus_DownloadRemoteThumbnail = 5;

	/**
	 * JSON keys shared by toDictionary and fromDictionary; renaming one changes the stored format
	 * that both sides read and write.
	 */
	public static final String kItemGUID = "ItemGUID";
	public static final String kItemFileName = "ItemFileName";
	public static final String kItemFileSimpleName = "ItemFileName";
	public static final String kItemFileURLOnDevice = "ItemFileURLOnDevice";
	public static final String kItemFileURLOnServer = "ItemFileURLOnServer";
	public static final String kItemDownloadedFileSuccessfully = "ItemDownloadedFileSuccessfully";
	public static final String kItemFileIsExternal = "ItemFileIsExternal";
	public static final String kItemThumbnailImageName = "ItemThumbnailImageName";
	public static final String kItemThumbnailImageSimpleName = "ItemThumbnailImageSimpleName";
	public static final String kItemThumbnailURLOnDevice = "ItemThumbnailURLOnDevice";
	public static final String kItemThumbnailURLOnServer = "ItemThumbnailURLOnServer";
	public static final String kItemDownloadedThumbnailSuccessfully = "ItemDownloadedThumbnailSuccessfully";
	public static final String kItemThumbnailImageIsLocal = "ItemThumbnailImageIsLocal"; 
	public static final String kItemThumbnailImageIsExternal = "ItemThumbnailImageIsExternal"; 
	public static final String kItemCreationDate = "ItemCreationDate";
	public static final String kItemNameTranslations = "ItemNameTranslations";
	public static final String kItemDescriptionTranslations = "ItemDescriptionTranslations";
	public static final String kItemLastModificationDate = "ItemLastModificationDate";
	public static final String kItemTags = "ItemTags";
	public static final String kItemAuthor = "ItemAuthor";
	public static final String kItemType = "ItemType";
	public static final String kItemHTML_FileName = "ItemHTML_FileName";
	public static final String kItemHTML_URL = "ItemHTML_URL";
	public static final String kRESTRequestGUID = "RESTRequestGUID";
	public static final String kItemCustomContent = "ItemCustomContent";
	public static final String kItemDownloadAlways = "ItemDownloadAlways";
	public static final String kLibraryStatus = "LibraryStatus";
	public static final String kMappingFields = "MappingFields";
	public static final String kItemVersion = "ItemVersion";
	public static final String kDefaultToDesktopSite = "DefaultToDesktopSite";
	public static final String kItemIsCopy = "ItemIsCopy";
	
	// track the job GUID that is downloading this file
	public UUID jobGUID;
	/**
	 * Download progress is neither copied, serialized nor restored by any method here, so it lives
	 * only in this object.
	 */
	public float percentageDownloaded;
	public String percentageDownloadedString;

	public static final int kDownloadStatus_None = 0;
	public static final int kDownloadStatus_Queued = 1;
	public static final int kDownloadStatus_Downloading = 2;
	public static final int kDownloadStatus_Not_Downloaded = 3;
	public static final int kDownloadStatus_Downloaded = 4;
	
	/**
	 * downloadStatus property indicates whether or not the item file has been downloaded and is available locally.
	 * Possible values:
	 * 0 = None (default value)
	 * 1 = Queued (File is currently queued for download)
	 * 2 = Downloading (File is currently being downloaded)
	 * 3 = Not Downloaded (file is not present locally)
	 * 4 = Downloaded (file is present locally)
	 */
	public volatile int downloadStatus;

	/**
	 * Keyed by language code: setItemName and setItemDescription store the value under
	 * MINAppConfiguration's current languageCode, and toDictionary writes each map as a nested
	 * JSON object.
	 */
	public Map<String, String> itemNameTranslationDictionary = new HashMap<String, String>();

	public Map<String, String> itemDescriptionTranslationDictionary = new HashMap<String, String>();
	
	/**
	 * Both stay null unless a source object supplies them; toDictionary omits their keys when
	 * null.
	 */
	public MINMapData mapData;
	public DropboxMetadata dropboxMetadata;
	
	private String itemName;
	private String itemDescription;
	public String itemGUID;
	private String itemFileSimpleName;
	private String itemFileName;
	private String itemFileURLOnDevice;
	private String itemFileURLOnServer;
	/**
	 * Persisted flag, unlike downloadStatus; it is forced true for the four types that have no
	 * file to fetch.
	 */
	public boolean itemDownloadedFileSuccessfully;
	private boolean itemFileIsExternal;
	private String itemThumbnailImageSimpleName;
	private String itemThumbnailImageName;
	private String itemThumbnailURLOnDevice;
	private String itemThumbnailURLOnServer;
	public boolean itemDownloadedThumbnailSuccessfully;
	public boolean itemThumbnailImageIsLocal;
	private boolean itemThumbnailImageIsExternal;
	public String itemCreationDate;
	public String itemLastModificationDate;
	public String itemTags;
	public String itemAuthor;
	public String itemType;
	public int itemVersion;
	public String itemHTML_FileName;
	public String itemHTML_URL;
	public String restRequestGUID;
	public boolean itemCustomContent;
	public boolean itemDownloadAlways;
	/**
	 * One of the kLibraryStatus_* values; it is serialized and also copied explicitly by
	 * copyAlbumItemMetaData.
	 */
	public int itemLibraryStatus;
	public boolean defaultToDesktopSite;
	public boolean itemIsCopy;

	/**
	 * Gives the item a fresh random GUID; every other field keeps its Java default and both
	 * translation maps start empty.
	 */
	public MINAlbumItem(){
		Log.d(TAG, "Default constructor");
		this.itemGUID = UUID.randomUUID().toString();
	}

	/**
	 * Copy constructor
	 * @param item to copy
	 */
	public MINAlbumItem(MINAlbumItem item) {
		
		// The copy keeps the source's GUID, so both objects identify the same item; jobGUID, the
		// download progress fields and dropboxMetadata keep their defaults here.
		this.itemGUID = item.itemGUID;
		this.itemName = item.itemName;
		this.itemDescription = item.itemDescription;
		this.itemFileSimpleName = item.itemFileSimpleName;
		this.itemFileName = item.itemFileName;
		this.itemFileURLOnDevice = item.itemFileURLOnDevice;
		this.itemFileURLOnServer = item.itemFileURLOnServer;
		this.itemDownloadedFileSuccessfully = item.itemDownloadedFileSuccessfully;
		this.itemFileIsExternal = item.itemFileIsExternal;
		this.itemThumbnailImageSimpleName = item.itemThumbnailImageSimpleName;
		this.itemThumbnailImageName = item.itemThumbnailImageName;
		this.itemThumbnailURLOnDevice = item.itemThumbnailURLOnDevice;
		this.itemThumbnailURLOnServer = item.itemThumbnailURLOnServer;
		this.itemDownloadedThumbnailSuccessfully = item.itemDownloadedThumbnailSuccessfully;
		this.itemThumbnailImageIsLocal = item.itemThumbnailImageIsLocal;
		this.itemThumbnailImageIsExternal = item.itemThumbnailImageIsExternal;
		this.itemCreationDate = item.itemCreationDate;
		this.itemLastModificationDate = item.itemLastModificationDate;
		this.itemTags = item.itemTags;
		this.itemAuthor = item.itemAuthor;
		this.itemType = item.itemType;
		this.itemVersion = item.itemVersion;
		this.itemHTML_FileName = item.itemHTML_FileName;
		this.itemHTML_URL = item.itemHTML_URL;
		this.restRequestGUID = item.restRequestGUID;
		this.itemCustomContent = item.itemCustomContent;
		this.itemDownloadAlways = item.itemDownloadAlways;
		this.itemLibraryStatus = item.itemLibraryStatus;
		this.defaultToDesktopSite = item.defaultToDesktopSite;
		this.itemIsCopy = item.itemIsCopy;
		
		// New maps, so editing translations on the copy leaves the source's maps untouched.
		this.itemNameTranslationDictionary = new HashMap<String, String>(item.itemNameTranslationDictionary);
		this.itemDescriptionTranslationDictionary = new HashMap<String, String>(item.itemDescriptionTranslationDictionary);

		// The null check is needed because itemType can be unset on an item made by the default
		// constructor.
		if (this.itemType != null && (this.itemType.equalsIgnoreCase(kTYPE_WHITEBOARD) || 
			this.itemType.equalsIgnoreCase(kTYPE_NAVIGATE_TO_PAGE) || 
			this.itemType.equalsIgnoreCase(kTYPE_SHORTCUT) || 
			this.itemType.equalsIgnoreCase(kTYPE_MAP))) {
			
			this.itemDownloadedFileSuccessfully = true;
			this.itemDownloadedThumbnailSuccessfully = true;
		}
		
		// mapData is cloned by writing it to JSON and reading it back, so the copy shares no map
		// object with the source.
		if (item.mapData != null) {
			// clone the map data
			JSONObject jsonMapData = item.mapData.toDictionary();
			this.mapData = new MINMapData(jsonMapData);
		}
		
	}
	
	/**
	 * type must not be null, since the type check below calls equalsIgnoreCase on it without a
	 * guard. Blank paths leave the matching name and URL fields unset.
	 */
	public MINAlbumItem(String name, String pathToFileOnDevice, 
						String pathToThumbOnDevice, String type) {
		
		this.itemType = type;
		this.itemGUID = UUID.randomUUID().toString();
		
		// Stores the name under the current language code too, so MINAppConfiguration's shared
		// instance must be ready before this constructor runs.
		this.setItemName(name);
		
		if (!StringUtils.isNullOrBlank(pathToFileOnDevice)) {
			this.itemFileSimpleName = FilenameUtils.getName(pathToFileOnDevice);
			this.itemFileName = FilenameUtils.getName(pathToFileOnDevice);
			this.itemFileURLOnDevice = pathToFileOnDevice;
			this.itemFileIsExternal = false;
		}
		// Both download flags are set true whatever the type, because the file and thumbnail are
		// given as paths already on the device.
		this.itemDownloadedFileSuccessfully = true;

		if (!StringUtils.isNullOrBlank(pathToThumbOnDevice)) {
			this.itemThumbnailImageSimpleName = FilenameUtils.getName(pathToThumbOnDevice);
			this.itemThumbnailImageName = FilenameUtils.getName(pathToThumbOnDevice);
			this.itemThumbnailURLOnDevice = pathToThumbOnDevice;
			this.itemThumbnailImageIsExternal = false;
		}
		this.itemDownloadedThumbnailSuccessfully = true;
		this.itemThumbnailImageIsLocal = true;

		// Only these three types get creation and modification dates, both set from one Date so
		// they match, in Date.toString form.
		if (type.equalsIgnoreCase(kTYPE_WHITEBOARD) || 
			type.equalsIgnoreCase(kTYPE_SHORTCUT) || 
			type.equalsIgnoreCase(kTYPE_NAVIGATE_TO_PAGE)) {
			
			Date now = new Date();
			this.itemCreationDate = now.toString();
			this.itemLastModificationDate = now.toString();
			this.itemDownloadedFileSuccessfully = true;
			this.itemDownloadedThumbnailSuccessfully = true;
		}
	}
	
	/**
	 * The random GUID set here is replaced at once, because fromDictionary assigns itemGUID from
	 * the dictionary unconditionally.
	 */
	public MINAlbumItem(JSONObject dict) throws JSONException {
		this.itemGUID = UUID.randomUUID().toString();
		fromDictionary(dict);
	}
	
	/**
	 * Reads every persisted field with opt getters, so a missing key yields an empty string, false
	 * or 0 rather than an exception. The order matters: plain fields first, then translations and
	 * the type fix-up, then the name setters, which depend on itemType and itemCustomContent.
	 */
	public void fromDictionary(JSONObject dict) {
		
		this.itemGUID = dict.optString(kItemGUID);
		this.itemVersion = dict.optInt(kItemVersion);
		// A first guess at the simple name; setItemFileName at the end replaces it with the value
		// derived from the full name.
		this.itemFileSimpleName = dict.optString(kItemFileName);
		this.itemFileURLOnDevice = dict.optString(kItemFileURLOnDevice);
		this.itemFileURLOnServer = dict.optString(kItemFileURLOnServer);
		this.itemDownloadedFileSuccessfully = dict.optBoolean(kItemDownloadedFileSuccessfully);
		this.itemFileIsExternal = dict.optBoolean(kItemFileIsExternal);
		this.itemThumbnailImageSimpleName = dict.optString(kItemThumbnailImageSimpleName);
		this.itemThumbnailURLOnDevice = dict.optString(kItemThumbnailURLOnDevice);
		this.itemThumbnailURLOnServer = dict.optString(kItemThumbnailURLOnServer);
		this.itemDownloadedThumbnailSuccessfully = dict.optBoolean(kItemDownloadedThumbnailSuccessfully);
		this.itemThumbnailImageIsLocal = dict.optBoolean(kItemThumbnailImageIsLocal);
		this.itemThumbnailImageIsExternal = dict.optBoolean(kItemThumbnailImageIsExternal);
		this.itemCreationDate = dict.optString(kItemCreationDate);
		this.itemLastModificationDate = dict.optString(kItemLastModificationDate);
		this.itemTags = dict.optString(kItemTags);
		this.itemAuthor = dict.optString(kItemAuthor);
		this.itemType = dict.optString(kItemType);
		this.itemHTML_FileName = dict.optString(kItemHTML_FileName);
		this.itemHTML_URL = dict.optString(kItemHTML_URL);
		this.restRequestGUID = dict.optString(kRESTRequestGUID);
		this.itemCustomContent = dict.optBoolean(kItemCustomContent);
		this.itemDownloadAlways = dict.optBoolean(kItemDownloadAlways);
		this.itemIsCopy = dict.optBoolean(kItemIsCopy);
		// A missing key gives kLibraryStatus_Unknown, so a dictionary without a status reads as
		// status 0.
		this.itemLibraryStatus = dict.optInt(kLibraryStatus,kLibraryStatus_Unknown);
		this.defaultToDesktopSite = dict.optBoolean(kDefaultToDesktopSite);
		
		// Translate Item Name
		try {
			// A missing or non-object translations entry throws JSONException, which is swallowed,
			// leaving itemName as it was; the same holds for the description below.
			JSONObject jsonNameDictionary = dict.getJSONObject("ItemNameTranslations"); 
			this.itemName = MINLocalizationUtils.getTranslatedName(jsonNameDictionary, itemNameTranslationDictionary);
		}
		catch (JSONException e) {
		}
		
		// Translate Item Description
		try {
			JSONObject jsonDescriptionDictionary = dict.getJSONObject("ItemDescriptionTranslations");
			this.itemDescription = MINLocalizationUtils.getTranslatedName(jsonDescriptionDictionary, itemDescriptionTranslationDictionary);
		}
		catch (JSONException e) {
		}
		
		// itemType cannot be null here because optString returns an empty string for a missing
		// key.
		if (this.itemType.equalsIgnoreCase(kTYPE_WHITEBOARD) || 
				this.itemType.equalsIgnoreCase(kTYPE_NAVIGATE_TO_PAGE) || 
				this.itemType.equalsIgnoreCase(kTYPE_SHORTCUT) || 
				this.itemType.equalsIgnoreCase(kTYPE_MAP)) {
				
				this.itemDownloadedFileSuccessfully = true;
				this.itemDownloadedThumbnailSuccessfully = true;
		}

		// populate mapData
		try {
			// Passes the GUID read above, so this must stay after itemGUID is assigned.
			JSONObject jsonMapData = dict.getJSONObject("MappingFields");
			if (jsonMapData != null) {
				this.mapData = new MINMapData(jsonMapData, this.itemGUID);
			}
		}
		catch (JSONException e) {
		}
		
		// populate dropboxMetadata
		try {
			JSONObject jsonMetadata = dict.getJSONObject("DropboxMetadata");
			if (jsonMetadata != null) {
				this.dropboxMetadata = new DropboxMetadata(jsonMetadata);
			}
		}
		catch (JSONException e) {
		}
		
		// call the setters to initialize other file properties (e.g. itemFileSimpleName)
		this.setItemFileName(dict.optString(kItemFileName));
		// Runs after itemType, itemCustomContent and the stored URLs are loaded, so the URL
		// setters only fill the URLs the dictionary left blank and see the right type and custom
		// flag.
		this.setItemThumbnailImageName(dict.optString(kItemThumbnailImageName));
		
	}
	
	/**
	 * Writes one key per persisted field plus nested objects for translations; mapping fields and
	 * Dropbox metadata appear only when present. Download progress and the plain itemName and
	 * itemDescription fields are not written, so names survive only through the translation maps.
	 */
	public JSONObject toDictionary() throws JSONException {
		
		JSONObject dict = new JSONObject();
		dict.put(this.kItemGUID, this.itemGUID);
		dict.put(this.kItemVersion, this.itemVersion);
		dict.put(this.kItemFileName, this.itemFileSimpleName);
		dict.put(this.kItemFileName, this.itemFileName);
		dict.put(this.kItemFileURLOnDevice, this.itemFileURLOnDevice);
		dict.put(this.kItemFileURLOnServer, this.itemFileURLOnServer);
		dict.put(this.kItemDownloadedFileSuccessfully, this.itemDownloadedFileSuccessfully);
		dict.put(this.kItemFileIsExternal, this.itemFileIsExternal);
		dict.put(this.kItemThumbnailImageSimpleName, this.itemThumbnailImageSimpleName);
		dict.put(this.kItemThumbnailImageName, this.itemThumbnailImageName);
		dict.put(this.kItemThumbnailURLOnDevice, this.itemThumbnailURLOnDevice);
		dict.put(this.kItemThumbnailURLOnServer, this.itemThumbnailURLOnServer);
		dict.put(this.kItemDownloadedThumbnailSuccessfully, this.itemDownloadedThumbnailSuccessfully);
		dict.put(this.kItemThumbnailImageIsLocal, this.itemThumbnailImageIsLocal);
		dict.put(this.kItemThumbnailImageIsExternal, this.itemThumbnailImageIsExternal);
		dict.put(this.kItemCreationDate, this.itemCreationDate);
		dict.put(this.kItemLastModificationDate, this.itemLastModificationDate);
		dict.put(this.kItemTags, this.itemTags);
		dict.put(this.kItemAuthor, this.itemAuthor);
		dict.put(this.kItemType, this.itemType);
		dict.put(this.kItemHTML_FileName, this.itemHTML_FileName);
		dict.put(this.kItemHTML_URL, this.itemHTML_URL);
		dict.put(this.kRESTRequestGUID, this.restRequestGUID);
		dict.put(this.kItemCustomContent, this.itemCustomContent);
		dict.put(this.kItemDownloadAlways, this.itemDownloadAlways);
		dict.put(this.kItemIsCopy, this.itemIsCopy);
		dict.put(this.kLibraryStatus, this.itemLibraryStatus);
		dict.put(this.kDefaultToDesktopSite, this.defaultToDesktopSite);
		
		// Each map entry becomes one string property keyed by language code.
		JSONObject jsonNameDictionary = new JSONObject();
		for(Map.Entry<String, String> entry : this.itemNameTranslationDictionary.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			jsonNameDictionary.put(key, value);
		}
		dict.put(this.kItemNameTranslations, jsonNameDictionary);

		JSONObject jsonDescriptionDictionary = new JSONObject();
		for(Map.Entry<String, String> entry : this.itemDescriptionTranslationDictionary.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			jsonDescriptionDictionary.put(key, value);
		}
		dict.put(this.kItemDescriptionTranslations, jsonDescriptionDictionary);
		
		// Omitting the key keeps fromDictionary's getJSONObject from finding it, so mapData stays
		// unset on the reading side.
		if (this.mapData != null) {
			JSONObject mapData = this.mapData.toDictionary();
			dict.put(this.kMappingFields, mapData);
		}

		if (this.dropboxMetadata != null) {
			JSONObject metadata = this.dropboxMetadata.toDictionary();
			dict.put("DropboxMetadata", metadata);
		}
		
		return dict;
	}

	/**
	 * Replaces the meta data properties with those from fromAlbumItem 
	 * @param fromAlbumItem the item to copy the meta data from
	 */
	public void copyAlbumItemMetaData(MINAlbumItem fromAlbumItem) {
		// Copies by serializing fromAlbumItem and loading the result into this object, which
		// replaces this item's GUID, type and URLs as well. If toDictionary throws, nothing here
		// has changed yet and the error is swallowed. mapData and dropboxMetadata on this item are
		// kept when the source has none, since fromDictionary only sets them when their keys
		// exist.
		try {
			JSONObject dict = fromAlbumItem.toDictionary();
			this.fromDictionary(dict);
			// downloadStatus is not part of the dictionary, so it has to be copied by hand after
			// the round trip.
			this.itemLibraryStatus = fromAlbumItem.itemLibraryStatus;
			this.downloadStatus = fromAlbumItem.downloadStatus;
		}
		catch (JSONException e) {
		}
	}
	
	/**
	 * Goes through the getter, so a blank device URL is first computed and stored; the result is
	 * null only when that getter still yields null.
	 */
	public File getFile(){
		File file = null;
		if (getItemFileURLOnDevice() != null) {
			file = new File(getItemFileURLOnDevice());
		}
		return file;
	}
	/**
	 * Also calls the lazy getter, so it can fill itemThumbnailURLOnDevice as a side effect.
	 */
	public File getThumbnail(){
		return new File(getItemThumbnailURLOnDevice());
	}
	
	/**
	 * Loads the thumbnail from its device path through Utils' shared instance at its default size.
	 */
	public Drawable getThumbnailDrawable(){
		Drawable d = null;
		File f = new File(getItemThumbnailURLOnDevice());
		if (f != null) {
			 d = Utils.getSharedInstance().GetDrawableWithDefaultSize(f);
		}
		return d;
	}
	
	/**
	 * @return The name of this item.
	 */
	public String getItemName() {
		return itemName;
	}

	/**
	 * Sets the name and stores it as the translation for the current language.
	 * @param newItemName The new name
	 */
	public void setItemName(String newItemName) {
		// Writing into the translation map is what makes the name persist, because toDictionary
		// stores names only through ItemNameTranslations.
		this.itemName = newItemName;
		this.itemNameTranslationDictionary.put(
				MINAppConfiguration.getSharedInstance().languageCode, 
				this.itemName);
	}

	public String getItemDescription() {
		return itemDescription;
	}

	/**
	 * Sets the description and stores it as the translation for the current language.
	 * @param newItemDescription The new description
	 */
	public void setItemDescription(String newItemDescription) {
		this.itemDescription = newItemDescription;
		this.itemDescriptionTranslationDictionary.put(
				MINAppConfiguration.getSharedInstance().languageCode, 
				this.itemDescription);
	}

	/**
	 * @return The name of this file.
	 */
	public String getItemFileName() {
		return itemFileName;
	}
	
	/**
	 * Also set Simple name
	 * Also set the URL on device and on server if they are empty
	 * @param fileName The name of file.
	 */
	public void setItemFileName(String fileName) {
		
		// A null or blank name is ignored and every existing value is kept.
		if (!StringUtils.isNullOrBlank(fileName)) {
			this.itemFileName = fileName;
			
			// Compared in lower case, so an upper-case HTTP prefix also marks the file as
			// external. For a name starting with http, the simple name is its last path component;
			// any other name is used as it is.
			if (fileName.toLowerCase().startsWith("http")) {
				this.itemFileSimpleName = MINFileUtils.lastPathComponent(fileName);
				this.itemFileIsExternal = true;
			} else {
				this.itemFileSimpleName = fileName;
				this.itemFileIsExternal = false;
			}
			
			// The simple name and external flag must be set before this, since both URL setters
			// read them. URLs that are already set are not recomputed when the name changes.
			if (StringUtils.isNullOrBlank(itemFileURLOnDevice)) {
				setItemFileURLOnDevice();
			}
			
			if (StringUtils.isNullOrBlank(itemFileURLOnServer)) {
				setItemFileURLOnServer();
			}
		}
	}

	/**
	 * @return the itemFileSimpleName
	 */
	public String getItemFileSimpleName() {
		return itemFileSimpleName;
	}
	
	/**
	 * @return the itemFileURLOnDevice
	 */
	public String getItemFileURLOnDevice() {
		
		// Computes and stores the path the first time it is read while blank; later changes to
		// itemCustomContent or the configured folders do not affect a stored path.
		if (StringUtils.isNullOrBlank(itemFileURLOnDevice)){
			setItemFileURLOnDevice();
		}
		
		return itemFileURLOnDevice;
	}

	/**
	 * Pre-requisite: itemCustomContent, appConf.currentMarketCustomContentOnDevice / currentMarketContentOnDevice, itemFileSimpleName
	 */
	private void setItemFileURLOnDevice() {
		
		// Custom content lives under currentMarketCustomContentOnDevice, all other content under
		// currentMarketContentOnDevice, each joined with itemFileSimpleName.
		MINAppConfiguration appConf = MINAppConfiguration.getSharedInstance();
		
		if (this.itemCustomContent) {
			this.itemFileURLOnDevice = MINFileUtils.stringByAppendingPathComponent(appConf.currentMarketCustomContentOnDevice, this.itemFileSimpleName);
		} else {
			this.itemFileURLOnDevice = MINFileUtils.stringByAppendingPathComponent(appConf.currentMarketContentOnDevice, this.itemFileSimpleName);
		}

	}

	/**
	 * @return the itemFileURLOnServer
	 */
	public String getItemFileURLOnServer() {
		
		if (StringUtils.isNullOrBlank(itemFileURLOnServer)){
			setItemFileURLOnServer();
		}
		
		return itemFileURLOnServer;
	}

	/**
	 * Pre-requisite: itemCustomContent, appConf.currentMarketContentOnServer, itemFileSimpleName
	 */
	private void setItemFileURLOnServer() {
		
		// With a blank itemType the field is left as it was, so the getter tries again on every
		// call until a type is set.
		if(!StringUtils.isNullOrBlank(itemType)){
			
			MINAppConfiguration appConf = MINAppConfiguration.getSharedInstance();
			
			// Checks run in this order: custom content first, then the types with nothing to
			// download, compared case-sensitively here, then external files. Each empty result
			// stays blank, so the getter recomputes it on each call and returns the empty string
			// again.
			if (itemCustomContent) {
				this.itemFileURLOnServer = "";
			} else if (itemType.equals(kTYPE_DUMMY)) {
				this.itemFileURLOnServer = "";
			} else if (itemType.equals(kTYPE_MAP)) {
				this.itemFileURLOnServer = "";
			} else if (itemType.equals(kTYPE_NAVIGATE_TO_PAGE)) {
				this.itemFileURLOnServer = "";
			} else if (itemType.equals(kTYPE_SHORTCUT)) {
				this.itemFileURLOnServer = "";
			} else if (itemType.equals(kTYPE_WHITEBOARD)) {
				this.itemFileURLOnServer = "";
			} else if (itemFileIsExternal) {
				// An external file is fetched from its own full name, which began with http.
				this.itemFileURLOnServer = this.itemFileName;	
			} else {
				// Built from currentMarketContentOnServer and the simple name, the same way the
				// device path is built.
				this.itemFileURLOnServer = MINFileUtils.stringByAppendingPathComponent(appConf.currentMarketContentOnServer, this.itemFileSimpleName);					
			}
			
		}
		
	}
	
	/**
	 * Returns the ItemThumbnailImageName, refreshing the simple name and the external flag from it
	 * @return the itemThumbnailImageName
	 */	
	public String getItemThumbnailImageName() {
		// Reading the name recomputes the simple name and external flag from it; a blank name
		// leaves both untouched.
		if (!StringUtils.isNullOrBlank(this.itemThumbnailImageName)) {			
			if (this.itemThumbnailImageName.toLowerCase().startsWith("http")) {
				this.itemThumbnailImageSimpleName = MINFileUtils.lastPathComponent(this.itemThumbnailImageName);
				this.itemThumbnailImageIsExternal = true;
			} else {
				this.itemThumbnailImageSimpleName = this.itemThumbnailImageName;
				this.itemThumbnailImageIsExternal = false;
			}
		} 

		return itemThumbnailImageName;
	}
	
	/**
	 * ItemThumbnailImageName property is used to store the image file name, set the itemThumbnailImageSimpleName, 
	 * call the setItemThumbnailURLOnDevice() & setItemThumbnailURLOnServer()
	 * Also set Simple name
	 * Also set the URL on device and on server if they are empty
	 * @param fileName The name of file.
	 */
	public void setItemThumbnailImageName(String fileName) {
		
		// Same steps as setItemFileName: blank input is ignored, the simple name and external flag
		// are derived from the http prefix, and only blank URLs are filled.
		if (!StringUtils.isNullOrBlank(fileName)) {
			this.itemThumbnailImageName = fileName;
			
			if (fileName.toLowerCase().startsWith("http")) {
				this.itemThumbnailImageSimpleName = MINFileUtils.lastPathComponent(fileName);
				this.itemThumbnailImageIsExternal = true;
			} else {
				this.itemThumbnailImageSimpleName = fileName;
				this.itemThumbnailImageIsExternal = false;
			}
			
			if (StringUtils.isNullOrBlank(itemThumbnailURLOnDevice)) {
				setItemThumbnailURLOnDevice();
			}
			
			if (StringUtils.isNullOrBlank(itemThumbnailURLOnServer)) {
				setItemThumbnailURLOnServer();
			}
		}
	}

	/**
	 * Returns the itemThumbnailImageSimpleName, deriving it from the item file name when it is empty
	 * @return the itemThumbnailImageSimpleName
	 */
	public String getItemThumbnailImageSimpleName() {
		// Without its own thumbnail simple name, the item falls back to its file name for it. An
		// item without a file name keeps the blank value it has.
		if (StringUtils.isNullOrBlank(this.itemThumbnailImageSimpleName) && this.itemFileName != null) {			
			// An http-prefixed file name gives its last path component and marks the thumbnail
			// external, mirroring the rule the name setters apply.
			if (this.itemFileName.toLowerCase().startsWith("http")) {
					this.itemThumbnailImageSimpleName = MINFileUtils.lastPathComponent(this.itemFileName);
					this.itemThumbnailImageIsExternal = true;
			} else {
					this.itemThumbnailImageSimpleName = this.itemFileName;
					this.itemThumbnailImageIsExternal = false;
			}

		} 

		return itemThumbnailImageSimpleName;
	}
	
	
	/**
	 * @return the itemThumbnailURLOnDevice
	 */
	public String getItemThumbnailURLOnDevice() {
		
		// Lazy like the file URL getter: a blank value is computed and stored on first read.
		if (StringUtils.isNullOrBlank(itemThumbnailURLOnDevice)) {
			setItemThumbnailURLOnDevice();
		}
		
		return itemThumbnailURLOnDevice;
	}

	private void setItemThumbnailURLOnDevice() {
	 
		// Reads the itemThumbnailImageSimpleName field directly, not its getter, so the fallback
		// to the item's file name is not applied here.
		MINAppConfiguration appConf = MINAppConfiguration.getSharedInstance();
		
		if (this.itemCustomContent) {
			this.itemThumbnailURLOnDevice = MINFileUtils.stringByAppendingPathComponent(appConf.currentMarketCustomContentOnDevice, this.itemThumbnailImageSimpleName);
		} else {
			this.itemThumbnailURLOnDevice = MINFileUtils.stringByAppendingPathComponent(appConf.currentMarketContentOnDevice, this.itemThumbnailImageSimpleName);
		}
		
	}

	/**
	 * @return the itemThumbnailURLOnServer
	 */
	public String getItemThumbnailURLOnServer() {
		
		if (StringUtils.isNullOrBlank(itemThumbnailURLOnServer)) {
			setItemThumbnailURLOnServer();
		}
		
		return itemThumbnailURLOnServer;
	}

	private void setItemThumbnailURLOnServer() {
		
		MINAppConfiguration appConf = MINAppConfiguration.getSharedInstance();
		
		// Unlike the file version this has no itemType check. Custom content gets an empty URL, an
		// external thumbnail uses its full name, and any other thumbnail is joined to
		// currentMarketContentOnServer.
		if (this.itemCustomContent) {
			this.itemThumbnailURLOnServer = "";
		} else if (this.itemThumbnailImageIsExternal) {
			this.itemThumbnailURLOnServer = this.itemThumbnailImageName;
		} else {
			this.itemThumbnailURLOnServer = MINFileUtils.stringByAppendingPathComponent(appConf.currentMarketContentOnServer, this.itemThumbnailImageSimpleName);
		}
		
	}
	
}
