/*
 * Stand-in for the StickyGridHeaders library (not the real library): lays the sections out as
 * rows of the grid view. Each section gets a full-width row holding its header view, then rows
 * of up to numColumns cells. A tap or long press on a cell reaches the grid view's item listeners
 * with the delegate's flat position; header rows give no item clicks.
 */
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class StickyGridHeadersBaseAdapterWrapper extends BaseAdapter {

    private static final int ROW_HEADER = 0;
    private static final int ROW_CELLS = 1;

    private final Context mContext;
    private final StickyGridHeadersGridView mGridView;
    private final StickyGridHeadersSimpleAdapterWrapper mWrapped;
    private int mNumColumns = 1;

    /** Each row: {type, section, first flat position, number of cells}. */
    private final List<int[]> mRows = new ArrayList<int[]>();

    public StickyGridHeadersBaseAdapterWrapper(Context context, StickyGridHeadersGridView gridView,
            StickyGridHeadersSimpleAdapterWrapper wrapped) {
        mContext = context;
        mGridView = gridView;
        mWrapped = wrapped;
        buildRows();
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                buildRows();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                buildRows();
                notifyDataSetInvalidated();
            }
        });
    }

    public StickyGridHeadersSimpleAdapterWrapper getWrappedAdapter() {
        return mWrapped;
    }

    void setNumColumns(int numColumns) {
        if (numColumns != mNumColumns) {
            mNumColumns = numColumns;
            buildRows();
            notifyDataSetChanged();
        }
    }

    private void buildRows() {
        mRows.clear();
        for (int section = 0; section < mWrapped.getSectionCount(); section++) {
            int start = mWrapped.getSectionStart(section);
            int size = mWrapped.getSectionSize(section);
            mRows.add(new int[]{ROW_HEADER, section, start, 0});
            for (int offset = 0; offset < size; offset += mNumColumns) {
                mRows.add(new int[]{ROW_CELLS, section, start + offset, Math.min(mNumColumns, size - offset)});
            }
        }
    }

    @Override
    public int getCount() {
        return mRows.size();
    }

    /**
     * Every row gives null in this stub, unlike StickyGridHeaders, whose wrapper returns the
     * delegate's item for an item position and null only for header and filler positions.
     */
    @Override
    public Object getItem(int row) {
        return null;
    }

    /**
     * The row index is the id in this stub, unlike StickyGridHeaders, whose wrapper gives the
     * delegate's item id for an item position.
     */
    @Override
    public long getItemId(int row) {
        return row;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int row) {
        // Rows themselves are never clicked; the cells inside them are.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int row) {
        return mRows.get(row)[0];
    }

    @Override
    public View getView(int row, View convertView, ViewGroup parent) {
        int[] rowInfo = mRows.get(row);
        if (rowInfo[0] == ROW_HEADER) {
            return mWrapped.mDelegate.getHeaderView(rowInfo[2], convertView, parent);
        }

        LinearLayout rowView = (LinearLayout) convertView;
        List<View> oldCells = new ArrayList<View>();
        if (rowView == null) {
            rowView = new LinearLayout(mContext);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            for (int i = 0; i < rowView.getChildCount(); i++) {
                oldCells.add(rowView.getChildAt(i));
            }
            rowView.removeAllViews();
        }
        for (int i = 0; i < rowInfo[3]; i++) {
            final int position = rowInfo[2] + i;
            View cell = mWrapped.mDelegate.getView(position, i < oldCells.size() ? oldCells.get(i) : null, rowView);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mGridView.performItemClick(v, position, mWrapped.getItemId(position));
                }
            });
            cell.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AdapterView.OnItemLongClickListener listener = mGridView.getOnItemLongClickListener();
                    return listener != null && listener.onItemLongClick(mGridView, v, position, mWrapped.getItemId(position));
                }
            });
            rowView.addView(cell);
        }
        return rowView;
    }
}
