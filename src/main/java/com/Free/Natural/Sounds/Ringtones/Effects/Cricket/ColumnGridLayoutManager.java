/*
 * A GridLayoutManager that, when adaptive columns are on, picks a column count whose width is
 * closest to a reference column width. The asked count is stored by the overridden setSpanCount,
 * and adjusted counts go straight to super.setSpanCount. Attaching triggers a recompute; if the
 * RecyclerView has no width yet, a one-shot global-layout listener recomputes after layout.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cricket;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a RecyclerView alive; detaching empties it.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Removes itself on its first callback so it recomputes only once; before Jelly Bean only the
     * older removal method exists.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener 
    {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) 
        {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() 
        {	
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
        	{
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } 
        	else 
            {
            	recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }	

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) 
    {
        super(context, spanCount);
    }

    /**
     * Returns the asked count unchanged when detached, not yet measured, or when adaptive columns
     * are off. Otherwise target width is reference width over asked count. Example: reference
     * 1000, asked 2, so target 500; view width 1600 gives 800 (diff 300), then 533 (diff 33), then
     * 400 (diff 100, larger), so the loop stops and returns 3. An equal difference keeps the
     * earlier count and keeps searching.
     */
    protected final int computeSpanCount(int desiredSpanCount) 
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) 
        {
        	return desiredSpanCount;
        }

        // Width 0 means the view has not been laid out yet.
        if (recyclerView.getWidth() == 0) 
        {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return desiredSpanCount;
        } 

        Context context = recyclerView.getContext();
        if (!ScreenUtils.hasAdaptiveColumns(context))
        {
        	return desiredSpanCount;
        }

        int appWidth = recyclerView.getWidth();
        int desiredColumnWidth = ScreenUtils.getReferenceWidth(context) / desiredSpanCount;

        int lastColumnWidthDiff = Integer.MAX_VALUE;
        int currentColumnWidthDiff = Integer.MAX_VALUE;
        int newSpanCount = desiredSpanCount;
        int maxNewSpanCount = desiredSpanCount + 8;
        // Try up to nine column counts, stopping once the width difference grows again.
        for (int n = desiredSpanCount; n <= maxNewSpanCount; n += 1) 
        {
        	int newColumnWidth = appWidth / n;

        	lastColumnWidthDiff = currentColumnWidthDiff; 
            currentColumnWidthDiff = Math.abs(newColumnWidth - desiredColumnWidth);

            if(currentColumnWidthDiff < lastColumnWidthDiff) 
            {
                newSpanCount = n;
            }
            else if(currentColumnWidthDiff > lastColumnWidthDiff) 
            {
                break;
            }
        }

        return newSpanCount;
    }

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);

        // Set before the recompute, which needs the view.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		
		// Records the asked count. The adjusted counts go to super.setSpanCount, so each
		// recomputation starts from the asked count.
		this.spanCount = spanCount;
	}
}
