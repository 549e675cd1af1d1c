/*
 * Reserves space for, and draws, a divider before each item of a linear RecyclerView whose
 * ViewHolder opts in, and adds extra spacing before the first item after the header and after the
 * last item. getItemOffsets and onDraw both ask shouldDecorate, so a child gets a drawn divider
 * only where an inset was reserved for it. Both also skip adapter position 0. The divider drawable
 * comes from the theme's listDivider attribute, and the orientation is fixed at construction.
 */
package os.useful.radio.manele.romania;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by ViewHolders that decide per item whether a divider comes before them;
     * isSelected returning true reserves space for one and draws it.
     */
    public interface ItemSelector {
        boolean isSelected();
    }

    private Drawable divider;
    private int orientation;
    /**
     * Applies to ViewHolders that don't implement ItemSelector; Java initializes it to false, so
     * those holders get no divider unless it is set.
     */
    private boolean showByDefault;
    /**
     * Set true in the constructor, which makes position 1, not 0, the first item that gets the
     * leading spacing.
     */
    private boolean hasHeader;
    private int defaultPadding;
    /**
     * Extra leading space for the first item after the header and trailing space for the last
     * item; it starts equal to defaultPadding.
     */
    private int spacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        // Checked after the divider is read and its TypedArray recycled, so an invalid value
        // throws without leaving the array unrecycled.
        if ((orientation != LinearLayoutManager.HORIZONTAL) && (orientation != LinearLayoutManager.VERTICAL)) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = defaultPadding;
    }

    private boolean shouldDecorate(View view, RecyclerView recyclerView) {
        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(view);
        if (vh instanceof ItemSelector) {
            return ((ItemSelector) vh).isSelected();
        }
        return showByDefault;
    }

    /**
     * Example, vertical, hasHeader true, a divider 1 px tall, and defaultPadding and spacing of 16
     * px: a selected item at position 1 gets a top inset of 1 + 16 + 16 = 33, a selected middle
     * item gets 1 + 0 + 16 = 17, and an unselected middle item gets no inset.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int top = 0, bottom = 0;
        // The two cases exclude each other: when the first item after the header is also the last,
        // it gets only the leading spacing.
        if (position == (hasHeader ? 1 : 0)) {
            top = spacing;
        }
        else if (position == parent.getAdapter().getItemCount() - 1) {
            bottom = spacing;
        }
        // Decorated items get the divider's size plus padding before them, and the last item keeps
        // its trailing spacing.
        if ((position > 0) && shouldDecorate(view, parent)) {
            int padding = top + defaultPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + padding, 0, bottom);
            }
            else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // Horizontally the leading inset goes on the left side and the trailing spacing on
                // the right side.
                outRect.set(divider.getIntrinsicWidth() + padding, 0, bottom, 0);
            }
        }
        else if (orientation == LinearLayoutManager.VERTICAL) {
            // Undecorated items, position 0 among them, get only the leading or trailing spacing,
            // on the top and bottom or the left and right depending on orientation.
            outRect.set(0, top, 0, bottom);
        }
        else {
            outRect.set(top, 0, bottom, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The divider spans the parent's width between its paddings, not just the child's
            // width.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int h = divider.getIntrinsicHeight();
            // As in getItemOffsets, position 0 never draws a divider, whichever child shows it.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if ((parent.getChildLayoutPosition(child) > 0) && shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adds 0.5 before truncating so that translation rounds to the nearest pixel
                    // and the divider follows animated items. It ends at the child's leading
                    // edge, in the gap reserved above it.
                    final int bottom = (int)(child.getTranslationY() + .5f) + child.getTop() - params.topMargin;
                    divider.setBounds(left, bottom - h, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
        else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            // The horizontal divider width is the drawable's intrinsic width, as getItemOffsets
            // reserves it.
            final int w = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if ((parent.getChildLayoutPosition(child) > 0) && shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement as the vertical case along the x axis: the divider's right
                    // edge sits at the child's left margin edge, shifted by the child's animated
                    // translation.
                    final int right = (int)(child.getTranslationX() + .5f) + child.getLeft() - params.leftMargin;
                    divider.setBounds(right - w, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
