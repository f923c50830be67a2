/*
 * Callback asking the implementer to refresh one given MINAlbumItem.
 */
package com.eltatia.common;

import com.ZalviLio.MINAlbumItem;

public interface IUpdateItem {
    public abstract void refreshItem(MINAlbumItem itemToUpdate);
}
