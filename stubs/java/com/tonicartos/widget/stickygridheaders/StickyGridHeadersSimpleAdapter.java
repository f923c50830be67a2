/*
 * Stand-in for the StickyGridHeaders library (not the real library): the adapter interface the
 * app's grid adapter implements. Consecutive positions with the same header id form one section
 * under one header.
 */
package com.tonicartos.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

    long getHeaderId(int position);

    /** The header of the section that starts at this position. */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
