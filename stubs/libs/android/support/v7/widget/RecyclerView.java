// Stand-in for the Android Support Library's RecyclerView: a small list that creates and binds one child view per
// adapter position (no recycling), stacks the children top to bottom and scrolls by an offset.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private final Rect offsets = new Rect();

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** A hint only: this list lays its children out again on every change. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        // Children are measured and placed by this view's onMeasure and onLayout, not by the
        // layout manager as in the library, so any manager set here stacks items vertically.
        layoutManager = layout;
        layout.recyclerView = this;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /** Without recycling, the old adapter's views are always dropped. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        removeAllViews();
        if (adapter != null) {
            adapter.recyclerView = this;
            bindChildren();
        }
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        requestLayout();
    }

    public ViewHolder getChildViewHolder(View child) {
        return ((LayoutParams) child.getLayoutParams()).holder;
    }

    public int getChildLayoutPosition(View child) {
        // This equals the child index because every adapter position gets a child; in the library
        // only laid-out items have children, so index and position differ once the list scrolls.
        return indexOfChild(child);
    }

    /** Child i shows adapter position i: existing children are bound again, missing ones created, extra ones removed. */
    @SuppressWarnings("unchecked")
    private void bindChildren() {
        int count = adapter.getItemCount();
        if (getChildCount() > count) {
            removeViews(count, getChildCount() - count);
        }
        for (int position = 0; position < count; position++) {
            if (position < getChildCount()) {
                adapter.onBindViewHolder(getChildViewHolder(getChildAt(position)), position);
            } else {
                // The view type is always 0, while the library passes the adapter's
                // getItemViewType(position), which this Adapter does not offer.
                ViewHolder holder = adapter.onCreateViewHolder(this, 0);
                adapter.onBindViewHolder(holder, position);
                addView(holder.itemView);
                ((LayoutParams) holder.itemView.getLayoutParams()).holder = holder;
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int contentWidth = 0;
        int contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.decorInsets.setEmpty();
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                decoration.getItemOffsets(offsets, child, this, state);
                lp.decorInsets.left += offsets.left;
                lp.decorInsets.top += offsets.top;
                lp.decorInsets.right += offsets.right;
                lp.decorInsets.bottom += offsets.bottom;
            }
            int horizontal = lp.leftMargin + lp.rightMargin + lp.decorInsets.left + lp.decorInsets.right;
            int vertical = lp.topMargin + lp.bottomMargin + lp.decorInsets.top + lp.decorInsets.bottom;
            child.measure(getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight() + horizontal, lp.width),
                    getChildMeasureSpec(unbounded, vertical, lp.height));
            contentWidth = Math.max(contentWidth, child.getMeasuredWidth() + horizontal);
            contentHeight += child.getMeasuredHeight() + vertical;
        }
        setMeasuredDimension(resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    /** Lays the children out in content coordinates, then scrolls to a pending position and keeps the offset in range. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin + lp.decorInsets.left;
            y += lp.topMargin + lp.decorInsets.top;
            child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + lp.bottomMargin + lp.decorInsets.bottom;
        }
        int scroll = getScrollY();
        if (layoutManager != null && layoutManager.pendingPosition >= 0 && getChildCount() > 0) {
            if (layoutManager.pendingPosition < getChildCount()) {
                View child = getChildAt(layoutManager.pendingPosition);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                scroll = child.getTop() - lp.topMargin - lp.decorInsets.top - getPaddingTop();
            }
            layoutManager.pendingPosition = -1;
        }
        int maxScroll = Math.max(0, y + getPaddingBottom() - getHeight());
        // The offset is kept in this view's own scrollY; the library never scrolls the
        // RecyclerView itself but moves its children, so getScrollY stays 0 there.
        setScrollY(Math.max(0, Math.min(scroll, maxScroll)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Every child is rebound at once, where the library only marks the data as changed
                // and rebinds during the next layout pass.
                recyclerView.bindChildren();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        private ViewHolder holder;
        private final Rect decorInsets = new Rect();

        LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        /** Position to scroll to at the next layout, -1 for none. */
        int pendingPosition = -1;
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas canvas, RecyclerView parent, State state) {
        }
    }

    /** Passed to item decorations; this list keeps no state in it. */
    public static class State {
    }
}
