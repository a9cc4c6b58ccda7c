/*
 * Lets callers fetch an item's thumbnail, title, subtitle, duration and menu views from a binding
 * without knowing its layout.
 */
package com.mivorio.dev137436.app610400;

import android.view.View;

public interface ItemViewExtractor {
	View getThumbnailView(android.databinding.ViewDataBinding binding);

	View getTitleView(android.databinding.ViewDataBinding binding);

	View getSubtitleView(android.databinding.ViewDataBinding binding);

	View getDurationView(android.databinding.ViewDataBinding binding);

	View getMenuView(android.databinding.ViewDataBinding binding);
}
