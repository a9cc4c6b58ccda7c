/*
 * Reports whether a web view can still scroll horizontally in a given direction, using its scroll
 * offset, its scroll range and its visible extent.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView
{

	public ExtendedWebView(Context context)
	{
		super(context);
	}


	public ExtendedWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public final boolean hasHorizontalScrollRoom(int direction)
	{
		boolean result = false;
		int offset = computeHorizontalScrollOffset();
		int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		if (range != 0) {
			if (direction < 0) {
				if (offset > 0) result = true;
			} else {
				// The range is decremented first, so with a range of 100 an offset of 99 gives 99
				// < 99, which is false: the last pixel counts as the end.
				if (offset < --range) result = true;
			}
		}

		return result;
	}

}
