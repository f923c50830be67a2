package com.ZalveTro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.eltatia.common.MINMainActivity;
import com.modere.shifting_retail_usa.R;


import support.AppDriver;

/** The sample Retail market's directory page, opened and read as a user sees it. */
class DirectoryPage {

    /** p-directory's place in us/retail.zip's retail.json. */
    static final int PAGE_INDEX = 5;

    /** Opens the page as its drawer row does and waits for the download it starts a second after it shows. */
    static MINPageTypeDirectoryFragment open(MINMainActivity activity) {
        activity.onItemSelected(PAGE_INDEX);
        AppDriver.waitUntil(() -> page(activity) != null && page(activity).getView() != null);
        ExpandableListAdapter shown = list(page(activity)).getExpandableListAdapter();
        waitForRefresh(page(activity), shown);
        return page(activity);
    }

    /** Waits until the page has rebuilt its list from a download. */
    static void waitForRefresh(MINPageTypeDirectoryFragment page, ExpandableListAdapter shown) {
        AppDriver.waitUntil(() -> list(page).getExpandableListAdapter() != shown);
    }

    static MINPageTypeDirectoryFragment page(MINMainActivity activity) {
        return (MINPageTypeDirectoryFragment) activity.getSupportFragmentManager().findFragmentByTag("p-directory");
    }

    static ExpandableListView list(MINPageTypeDirectoryFragment page) {
        return page.getView().findViewById(R.id.directory_listView);
    }

    /** What the list shows: "Group: row | row; Group: row" with each row's text on one line. */
    static String shown(MINPageTypeDirectoryFragment page) {
        ExpandableListView list = list(page);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            text.append(group > 0 ? "; " : "").append(((TextView) adapter.getGroupView(group, true, null, list)).getText()).append(":");
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                View row = adapter.getChildView(group, child, false, null, list);
                text.append(child > 0 ? " |" : "").append(" ")
                        .append(((TextView) row.findViewById(R.id.recordTextLabel)).getText().toString().replace('\n', ' '));
            }
        }
        return text.toString();
    }

    /** The texts a view and the views inside it show, in order, each followed by "|". */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The shown view inside this one whose text is this text, or null. */
    static View viewShowing(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString()) ? view : null;
        }
        View found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && found == null; i++) {
                found = viewShowing(((ViewGroup) view).getChildAt(i), text);
            }
        }
        return found;
    }
}
