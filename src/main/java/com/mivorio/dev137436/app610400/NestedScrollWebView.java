/*
 * A WebView that acts as a nested-scrolling child, so a parent such as a collapsing toolbar layout
 * can take part of each vertical drag. Every NestedScrollingChild method hands off to one
 * NestedScrollingChildHelper. onTouchEvent starts a vertical nested scroll on ACTION_DOWN. On each
 * move it offers the drag to the parent before scrolling, then passes on the part the WebView
 * could not use. It stops the nested scroll on pointer changes, up and cancel. nestedOffsetY holds
 * how far the parent has moved this view during the gesture. It is added to each event's y so the
 * WebView sees steady coordinates even while the view itself shifts on screen.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;
    public NestedScrollWebView(Context context) {
        super(context);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildHelper();
    }

    private void initChildHelper() {
        // The helper has to exist before setNestedScrollingEnabled runs, because that override
        // hands off to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    /**
     * These arrays are reused on every move to avoid allocation, and index 1 holds the y value.
     * scrollConsumed receives what the parent used before the scroll. scrollOffset receives how
     * far the view moved in its window.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private int nestedOffsetY;
    private int lastMotionY;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	boolean result = false;
        // The copy gets the extra offsets for ACTION_MOVE and is what super sees then. ev itself
        // only gets the accumulated nestedOffsetY.
        final MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with no parent offset.
            nestedOffsetY = 0;
        }

        // eventY is read before any offset is applied, so deltaY and lastMotionY stay in raw view
        // coordinates.
        int eventY = (int) ev.getY();
        ev.offsetLocation(0, nestedOffsetY);
        event.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive delta. For example, lastMotionY 500 and
                // eventY 480 give deltaY 20.
                int deltaY = lastMotionY - eventY;

                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {

                    // Only what the parent left over reaches the WebView. If the parent used 15 of
                    // 20, then 5 remain.
                    deltaY -= scrollConsumed[1];

                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                final int oldY = getScrollY();
                // Subtracting the view's shift in its window keeps the next delta from counting
                // movement caused by the parent.
                lastMotionY = eventY - scrollOffset[1];
                // Only the top edge is clamped. With oldY 3 and deltaY -10, newScrollY is 0,
                // dyConsumed is -3 and dyUnconsumed is -7, and that -7 goes to the parent.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {

                    lastMotionY -= scrollOffset[1];
                    event.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                
                // ACTION_MOVE hands super the offset copy, not the caller's event, and recycles
                // the copy afterwards.
                result = super.onTouchEvent(event);
                event.recycle();
                break;

            case MotionEvent.ACTION_DOWN:
                lastMotionY = eventY;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(ev);
                break;

            // A second finger going down or up ends the nested scroll just as lifting or
            // cancelling does.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                result = super.onTouchEvent(ev);
                break;
        }
        // Masked actions not listed above are not passed to super, and the method returns false
        // for them.
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
