/*
 * ViewPager that lets an ExtendedWebView child decide through hasHorizontalScrollRoom whether a
 * horizontal drag belongs to it; other views use ViewPager's own check.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {
    public WebViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return v instanceof ExtendedWebView ? ((ExtendedWebView) v).hasHorizontalScrollRoom(-dx) : super.canScroll(v, checkV, dx, x, y);
    }
}
