/*
 * Fixed string constants used as analytics event names and parameter keys, so every caller reports
 * under identical spellings.
 */
package com.eltatia.common;

public class MINFlurryDefines {
	
	/**
	 * Event names; the kFlurryKey_ constants below are keys for the event parameter maps.
	 */
	public static final String kFlurryEvent_PageView = "Page View";
    public static final String kFlurryEvent_ShareItems = "Share Items";

	public static final String kFlurryKey_PageName = "Page Name";
    public static final String kFlurryKey_NewAlbumCreated = "New Album Created";
    public static final String kFlurryKey_MediaPlayerPlaybackStatus = "Media Player Playback Status";
    public static final String kFlurryKey_ImportStatus = "Import Status";
    public static final String kFlurryKey_NewAlbumCreationStatus = "New Album Creation Status";
    public static final String kFlurryKey_ShareItemName = "Shared Item Names";
    public static final String kFlurryKey_VolumeName = "Volume Name";
    public static final String kFlurryKey_AlbumName = "Album Name";
    public static final String kFlurryKey_ItemName = "Item Name";
    public static final String kFlurryKey_ItemFileName = "Item File Name";
    public static final String kFlurryKey_CreatedNewAlbum = "Create New Album";
    public static final String kFlurryKey_LibraryItemsDownloaded = "Library Items Downloaded";

}
