package com.ZalviLio;

import android.view.View;
import android.view.ViewGroup;

import com.eltatia.common.GridViewState;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINMainActivity;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import support.AppDriver;

/**
 * Opens the Retail market's grid page as a user would and finds its cells and saved items.
 */
public class GridPages {

    public static int pageIndex(String pageGUID) {
        int index = 0;
        for (MINPageDefinition page : AppDriver.appConfig().currentPageArray) {
            if (page.pageGUID.equals(pageGUID)) {
                return index;
            }
            index++;
        }
        throw new AssertionError("no page " + pageGUID);
    }

    /** Opens the grid page from the page list and waits for its cells. */
    public static MINPageTypeGridFragment openGrid(MINMainActivity activity) {
        activity.onItemSelected(pageIndex("p-grid"));
        AppDriver.waitUntil(() -> grid(activity) != null && grid(activity).getView() != null && !cells(grid(activity)).isEmpty());
        return grid(activity);
    }

    public static MINPageTypeGridFragment grid(MINMainActivity activity) {
        return (MINPageTypeGridFragment) activity.getSupportFragmentManager().findFragmentByTag("p-grid");
    }

    /** The cells on screen by item GUID, in grid order. */
    public static Map<String, View> cells(MINPageTypeGridFragment grid) {
        Map<String, View> cells = new LinkedHashMap<>();
        collect(grid.gridView, cells);
        return cells;
    }

    private static void collect(View view, Map<String, View> cells) {
        GridViewState state = (GridViewState) view.getTag(R.string.GridState);
        if (state != null && state.item != null) {
            cells.put(state.item.itemGUID, view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }

    public static MINAlbumItem item(MINPageTypeGridFragment grid, String itemGUID) {
        return ((GridViewState) cells(grid).get(itemGUID).getTag(R.string.GridState)).item;
    }

    /** The albums as saved in the page's volume file on the device, once the file is whole. */
    public static JSONArray savedAlbumsJSON() throws Exception {
        File file = new File(AppDriver.appConfig().currentMarketDirectoryOnDevice, "grid.json");
        String[] text = new String[1];
        AppDriver.waitUntil(() -> (text[0] = LoadData.GetFileAsString(file)) != null && text[0].trim().endsWith("}"));
        return new JSONObject(text[0]).getJSONArray("Albums");
    }

    /** The items of every saved album, in order. */
    public static List<JSONObject> savedItems() throws Exception {
        List<JSONObject> items = new ArrayList<>();
        JSONArray albums = savedAlbumsJSON();
        for (int i = 0; i < albums.length(); i++) {
            JSONArray albumItems = albums.getJSONObject(i).getJSONArray("AlbumItems");
            for (int j = 0; j < albumItems.length(); j++) {
                items.add(albumItems.getJSONObject(j));
            }
        }
        return items;
    }

    /** The item as saved in the page's volume file on the device. */
    public static JSONObject savedItem(String itemGUID) throws Exception {
        for (JSONObject item : savedItems()) {
            if (item.getString("ItemGUID").equals(itemGUID)) {
                return item;
            }
        }
        return null;
    }
}
