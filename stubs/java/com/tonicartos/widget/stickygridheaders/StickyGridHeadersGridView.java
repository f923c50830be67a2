/*
 * Stand-in for the StickyGridHeaders library (not the real library): a GridView of one column
 * whose rows are the sections' headers and rows of cells (see StickyGridHeadersBaseAdapterWrapper).
 * The number of cells in a row follows the view's width and the column width set on it. Headers
 * scroll with the grid; sticky headers are not drawn.
 */
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

public class StickyGridHeadersGridView extends GridView {

    private int mColumnWidth;
    private StickyGridHeadersBaseAdapterWrapper mAdapterWrapper;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setNumColumns(1);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapterWrapper = new StickyGridHeadersBaseAdapterWrapper(getContext(), this,
                new StickyGridHeadersSimpleAdapterWrapper((StickyGridHeadersSimpleAdapter) adapter));
        super.setAdapter(mAdapterWrapper);
    }

    @Override
    public void setColumnWidth(int columnWidth) {
        mColumnWidth = columnWidth;
        requestLayout();
    }

    /** Headers here always scroll with their rows, as the grid page asks (false). */
    public void setAreHeadersSticky(boolean useStickyHeaders) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdapterWrapper != null && mColumnWidth > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
            mAdapterWrapper.setNumColumns(Math.max(1, width / mColumnWidth));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
