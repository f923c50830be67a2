/*
 * Holds a snapshot of where a grid view is positioned: the volume JSON path, the current page,
 * album and item, and the int locations of the album and item. The constructor fills every field
 * except volume. That field stays null until a caller assigns it directly, so readers must allow
 * for a null volume.
 */
package com.eltatia.common;

import com.ZalviLio.MINAlbum;
import com.ZalviLio.MINAlbumItem;
import com.ZalviLio.MINVolume;
import com.model.MINPageDefinition;

public class GridViewState {
    private final String TAG = this.getClass().getSimpleName();
    // FIXME: maybe I can use the Java Serializable interface instead of using myown state object
    public String volumeJSONPath;
    public MINPageDefinition page;
    public MINAlbum album;
    public int albumLocation;
    public MINAlbumItem item;
    public int itemLocation;
    public MINVolume volume;

    public GridViewState(String volumeJSONFilePath, MINPageDefinition currentPage, MINAlbum currentAlbum, int currentAlbumLocation, MINAlbumItem currentAlbumItem, int currentAlbumItemLocation)
    {
        this.volumeJSONPath = volumeJSONFilePath;
        this.page = currentPage;
        this.album = currentAlbum;
        this.albumLocation = currentAlbumLocation;
        this.item = currentAlbumItem;
        this.itemLocation = currentAlbumItemLocation;
    }
}
