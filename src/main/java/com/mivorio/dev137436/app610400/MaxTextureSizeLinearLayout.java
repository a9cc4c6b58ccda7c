/*
 * A LinearLayout that copies the canvas's maximum bitmap width and height into the shared
 * TextureLimits fields during its first draw, if that draw is hardware accelerated.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		this.setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&
			canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Drawing is switched off after the first pass whatever happened, so a software-rendered
		// first draw leaves TextureLimits unchanged for good.
		this.setWillNotDraw(true);
	}

}
