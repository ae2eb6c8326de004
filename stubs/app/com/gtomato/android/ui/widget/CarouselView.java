/*
 * Stand-in for CarouselView (com.gtomato.android.ui.widget), which the registry does not serve. It
 * is a horizontal RecyclerView that snaps one item into place. The item in place is the current
 * (selected) position: a listener hears when it changes, and a CarouselTransformer can scale the
 * items around it.
 */
package com.gtomato.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.gtomato.android.ui.transformer.CarouselTransformer;

public class CarouselView extends RecyclerView {

    /** Hears the current position change: the old item is deselected, then the new one selected. */
    public interface OnItemSelectedListener {
        void onItemSelected(CarouselView carouselView, int position, int oldPosition, RecyclerView.Adapter adapter);

        void onItemDeselected(CarouselView carouselView, int position, int newPosition, RecyclerView.Adapter adapter);
    }

    private final LinearLayoutManager layoutManager;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private CarouselTransformer transformer;
    private OnItemSelectedListener onItemSelectedListener;
    private int extraVisibleChildren;
    private int currentPosition = NO_POSITION;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false) {
            @Override
            protected void calculateExtraLayoutSpace(State state, int[] extraLayoutSpace) {
                super.calculateExtraLayoutSpace(state, extraLayoutSpace);
                // Lays out extraVisibleChildren more items on each side than fit on screen.
                int itemWidth = getChildCount() > 0 ? getChildAt(0).getWidth() : getWidth();
                extraLayoutSpace[0] = Math.max(extraLayoutSpace[0], extraVisibleChildren * itemWidth);
                extraLayoutSpace[1] = Math.max(extraLayoutSpace[1], extraVisibleChildren * itemWidth);
            }
        };
        setLayoutManager(layoutManager);
        snapHelper.attachToRecyclerView(this);
    }

    public void setTransformer(CarouselTransformer transformer) {
        this.transformer = transformer;
        requestLayout();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /** How many items beyond the visible ones are kept laid out on each side. */
    public void setExtraVisibleChildren(int extraVisibleChildren) {
        this.extraVisibleChildren = extraVisibleChildren;
        requestLayout();
    }

    /**
     * The adapter position of the item in place; the first item until the carousel has moved, and
     * NO_POSITION when there are no items.
     */
    public int getCurrentPosition() {
        Adapter adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return NO_POSITION;
        }
        return Math.min(Math.max(currentPosition, 0), adapter.getItemCount() - 1);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        currentPosition = NO_POSITION;
        if (adapter != null && adapter.getItemCount() > 0) {
            select(0);
        }
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        if (isInRange(position)) {
            select(position);
        }
    }

    @Override
    public void smoothScrollToPosition(int position) {
        super.smoothScrollToPosition(position);
        if (isInRange(position)) {
            select(position);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            View snapView = snapHelper.findSnapView(layoutManager);
            int position = snapView == null ? NO_POSITION : getChildAdapterPosition(snapView);
            if (position != NO_POSITION) {
                select(position);
            }
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        transformChildren();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        transformChildren();
    }

    private boolean isInRange(int position) {
        return getAdapter() != null && position >= 0 && position < getAdapter().getItemCount();
    }

    private void select(int position) {
        int oldPosition = currentPosition;
        if (position == oldPosition) {
            return;
        }
        currentPosition = position;
        if (onItemSelectedListener != null) {
            if (oldPosition != NO_POSITION) {
                onItemSelectedListener.onItemDeselected(this, oldPosition, position, getAdapter());
            }
            onItemSelectedListener.onItemSelected(this, position, oldPosition, getAdapter());
        }
    }

    private void transformChildren() {
        if (transformer == null) {
            return;
        }
        float center = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) {
                continue;
            }
            float childCenter = (child.getLeft() + child.getRight()) / 2f;
            transformer.transform(child, (childCenter - center) / child.getWidth());
        }
    }
}
