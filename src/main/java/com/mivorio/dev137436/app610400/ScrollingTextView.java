/*
 * TextView that claims focus at all times and lets only focus gains, of the view or of its window,
 * reach TextView, so TextView's focus-dependent behaviour goes on as if the view never lost focus.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ScrollingTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        // Returned even while another view holds real focus.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean gainFocus) {
        // A loss of window focus is dropped here, so TextView never sees it.
        if (gainFocus) {
            super.onWindowFocusChanged(gainFocus);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (gainFocus) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }
}
