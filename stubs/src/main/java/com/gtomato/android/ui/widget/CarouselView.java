// Replacement for the gtomato carouselview library, which no registry serves; written from the
// app's calls (HomeActivity, CardsActivity and the home_screen layout), not from the library's
// source.
package com.gtomato.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.gtomato.android.ui.transformer.CoverFlowViewTransformer;

/**
 * A horizontal carousel. Every child is laid out in the middle of the view and the transformer
 * spreads them out from their offset to the centred item, in items. A drag of half the view's
 * width moves one item, and the carousel settles on the nearest item when the scroll stops.
 */
public class CarouselView extends RecyclerView {

    // Items laid out on each side of the centred one.
    private static final int SIDE_ITEMS = 2;

    private final CarouselLayoutManager mLayoutManager = new CarouselLayoutManager();
    private CoverFlowViewTransformer mTransformer;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(mLayoutManager);
    }

    public void setTransformer(CoverFlowViewTransformer transformer) {
        mTransformer = transformer;
        requestLayout();
    }

    public int getCurrentAdapterPosition() {
        return Math.round(mLayoutManager.mScroll);
    }

    private class CarouselLayoutManager extends RecyclerView.LayoutManager {

        // Position of the centre in items: 1.5 is halfway between items 1 and 2.
        private float mScroll;

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        public boolean canScrollHorizontally() {
            return true;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            fill(recycler, state.getItemCount());
        }

        @Override
        public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
            float old = mScroll;
            mScroll += (float) dx / step();
            fill(recycler, state.getItemCount());
            // Views that left the visible range are still detached in the scrap list.
            for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
                recycler.recycleView(holder.itemView);
            }
            return Math.round((mScroll - old) * step());
        }

        @Override
        public void scrollToPosition(int position) {
            mScroll = position;
            requestLayout();
        }

        @Override
        public void onScrollStateChanged(int state) {
            if (state != SCROLL_STATE_IDLE) {
                return;
            }
            int target = Math.round(mScroll);
            int dx = Math.round((target - mScroll) * step());
            if (dx != 0) {
                smoothScrollBy(dx, 0);
            } else if (mScroll != target) {
                mScroll = target;
                requestLayout();
            }
        }

        private int step() {
            return Math.max(1, getWidth() / 2);
        }

        // Lays out the items around the centre, the farthest first, so the centred item is drawn
        // on top and gets the touches; then hands each child its offset to the transformer.
        private void fill(RecyclerView.Recycler recycler, int count) {
            detachAndScrapAttachedViews(recycler);
            mScroll = Math.max(0, Math.min(count - 1, mScroll));
            if (count == 0) {
                return;
            }
            int centre = Math.round(mScroll);
            for (int distance = SIDE_ITEMS; distance >= 0; distance--) {
                addItem(recycler, centre + distance, count);
                if (distance > 0) {
                    addItem(recycler, centre - distance, count);
                }
            }
        }

        private void addItem(RecyclerView.Recycler recycler, int position, int count) {
            if (position < 0 || position >= count) {
                return;
            }
            View child = recycler.getViewForPosition(position);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
            int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
            layoutDecoratedWithMargins(child, left, top, left + width, top + height);
            if (mTransformer != null) {
                mTransformer.transform(child, position - mScroll);
            }
        }
    }
}
