/*
 * Stand-in for the StickyGridHeaders library (not the real library): wraps the app's adapter
 * (mDelegate) and splits its flat positions into sections, one per run of consecutive positions
 * with the same header id. It follows the delegate's data changes.
 */
package com.tonicartos.widget.stickygridheaders;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class StickyGridHeadersSimpleAdapterWrapper extends BaseAdapter {

    public final StickyGridHeadersSimpleAdapter mDelegate;

    /** First flat position of each section, in order. */
    private final List<Integer> sectionStarts = new ArrayList<Integer>();

    public StickyGridHeadersSimpleAdapterWrapper(StickyGridHeadersSimpleAdapter delegate) {
        mDelegate = delegate;
        findSections();
        delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                findSections();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                findSections();
                notifyDataSetInvalidated();
            }
        });
    }

    private void findSections() {
        sectionStarts.clear();
        for (int position = 0; position < mDelegate.getCount(); position++) {
            if (position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1)) {
                sectionStarts.add(position);
            }
        }
    }

    public int getSectionCount() {
        return sectionStarts.size();
    }

    public int getSectionStart(int section) {
        return sectionStarts.get(section);
    }

    public int getSectionSize(int section) {
        int end = section + 1 < sectionStarts.size() ? sectionStarts.get(section + 1) : mDelegate.getCount();
        return end - sectionStarts.get(section);
    }

    @Override
    public int getCount() {
        return mDelegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDelegate.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDelegate.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mDelegate.getView(position, convertView, parent);
    }
}
