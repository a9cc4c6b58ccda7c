/*
 * Reserves space for the theme's list divider between RecyclerView items and draws the divider in
 * that space, but only for items that should be divided. An item qualifies when its view holder is
 * Selectable and reports itself selected, or, for other holders, when includeUnselected is set.
 * getItemOffsets and onDraw both ask shouldDivide per child, so both agree on which items get a
 * divider. Orientation, fixed at construction, decides whether spacing and drawing run along the
 * vertical or the horizontal axis. Extra offset is added before the first counted item and after
 * the last.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Theme drawable whose intrinsic height (vertical) or width (horizontal) is the divider
     * thickness in both the offsets and the drawing.
     */
    private Drawable divider;
    private int dividerOffset;
    private int dividerPadding;
    /**
     * Answer shouldDivide gives for holders that do not implement Selectable.
     */
    private boolean includeUnselected;
    private int orientation;
    /**
     * When set, the extra leading offset goes to position 1 instead of position 0.
     */
    private boolean skipFirst;

    /**
     * Implemented by view holders that decide per item whether a divider goes before them.
     */
    public interface Selectable {
        boolean isSelected();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
        // Reads android:listDivider from the current theme; the TypedArray is recycled right
        // after, as the framework requires.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.listDivider});
        this.divider = attributes.getDrawable(0);
        attributes.recycle();
        // Only VERTICAL and HORIZONTAL are accepted: VERTICAL puts spacing above and below items,
        // HORIZONTAL puts it to their left and right.
        if (orientation != RecyclerView.VERTICAL && orientation != RecyclerView.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.skipFirst = true;
        // One material_padding value serves as the gap next to each divider and as the extra
        // offset at the list's ends.
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.dividerOffset = this.dividerPadding;
    }

    private boolean shouldDivide(View item, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(item);
        if (vh instanceof Selectable) {
            return ((Selectable) vh).isSelected();
        }
        return this.includeUnselected;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Layout position rather than adapter position, so offsets follow the current layout pass.
        int position = parent.getChildLayoutPosition(view);
        int top = 0;
        int bottom = 0;
        // With skipFirst set, position 1 gets the leading extra offset; the last position gets the
        // trailing one. Because of the else-if, an item that is both (position 1 in a two-item
        // list) gets only the leading offset.
        if (position == (this.skipFirst ? 1 : 0)) {
            top = this.dividerOffset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            bottom = this.dividerOffset;
        }
        // Position 0, and -1 for a view not yet laid out, never reserve divider space.
        if (position <= 0 || !shouldDivide(view, parent)) {
            if (this.orientation == RecyclerView.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else {
                // In horizontal mode the leading and trailing values become left and right insets.
                outRect.set(top, 0, bottom, 0);
            }
        } else if (this.orientation == RecyclerView.VERTICAL) {
            // Example: a selected item at position 3 with 16 px padding and a 2 px divider gets a
            // 18 px top inset, plus the trailing offset if it is the last item.
            outRect.set(0, top + this.dividerPadding + this.divider.getIntrinsicHeight(), 0, bottom);
        } else {
            outRect.set(top + this.dividerPadding + this.divider.getIntrinsicWidth(), 0, bottom, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Vertical dividers span the parent's width inside its left and right padding; horizontal
        // ones span its height inside top and bottom padding.
        if (this.orientation == RecyclerView.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = this.divider.getIntrinsicHeight();
            // Child index 0, the first attached child, never gets a divider drawn.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds the translation, e.g. 3.6 becomes 4,
                    // so the divider moves with animated items.
                    int top = (child.getTop() - params.topMargin) + ((int) (child.getTranslationY() + 0.5f));
                    this.divider.setBounds(left, top, right, dividerHeight + top);
                    this.divider.draw(c);
                }
            }
            return;
        }
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();
        int dividerWidth = this.divider.getIntrinsicWidth();
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (shouldDivide(child, parent)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Same placement as the vertical case, along the x axis with the left margin and
                // translationX.
                int left = (child.getLeft() - params.leftMargin) + ((int) (child.getTranslationX() + 0.5f));
                this.divider.setBounds(left, top, left + dividerWidth, bottom);
                this.divider.draw(c);
            }
        }
    }
}
