/*
 * Opens a web page in a viewer fragment, taking the page name, URL and desktop-site flag from the
 * launching intent's extras. When the intent also carries a volume file path, the activity parses
 * that volume and looks for the album item with the given GUID. It hands that item and its volume
 * to the fragment before adding it. The fragment is built only on a fresh create.
 */
package com.eltatia.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ZalviLio.MINAlbum;
import com.ZalviLio.MINAlbumItem;
import com.ZalviLio.MINVolume;

import org.json.JSONException;

import java.io.File;

/**
 * Shows a titled URL (an RSS entry, a grid shortcut, a directory URL row) in a
 * MINViewerWebFragment. A grid item also names its volume file and its GUID, so the site type the
 * user picks is saved to that item.
 */
public class MINWebViewActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("PageNameExtra"));

        // On recreation the fragment manager restores the fragment it already holds, so adding
        // here again would stack a second copy over the first.
        if (savedInstanceState == null)
        {
            MINViewerWebFragment fragment = new MINViewerWebFragment();
            Bundle arguments = new Bundle();
            arguments.putString(MINViewerWebFragment.kPageName, intent.getStringExtra("PageNameExtra"));
            arguments.putString(MINViewerWebFragment.kViewerURL, intent.getStringExtra("PageURLExtra"));
            arguments.putBoolean(MINViewerWebFragment.kDefaultToDesktopSite, intent.getBooleanExtra("DefaultToDesktopExtra", false));
            fragment.setArguments(arguments);

            String volumeFileURL = intent.getStringExtra("CurrentVolumeFileURLExtra");
            String itemGUID = intent.getStringExtra("CurrentItemGUIDExtra");
            // Without a volume file the fragment gets only its page arguments, and its volume and
            // album item fields are never assigned.
            if (!StringUtils.isNullOrBlank(volumeFileURL))
            {
                try
                {
                    MINVolume volume = new MINVolume(new File(volumeFileURL));
                    // The loops do not stop at a match, so if the GUID occurs in several items the
                    // last one found is the one the fragment gets; with no match, or a null GUID,
                    // neither field is set.
                    for (MINAlbum album : volume.albumsArray)
                    {
                        for (MINAlbumItem albumItem : album.albumItemsArray)
                        {
                            if (albumItem.itemGUID.equals(itemGUID))
                            {
                                fragment.volume = volume;
                                fragment.albumItem = albumItem;
                            }
                        }
                    }
                } catch (JSONException e)
                {
                    // A volume that fails to parse is only logged, and the page still opens
                    // without a volume or item.
                    e.printStackTrace();
                }
            }

            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
