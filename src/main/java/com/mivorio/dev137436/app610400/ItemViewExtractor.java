package com.mivorio.dev137436.app610400;

import android.view.View;

/**
 * Gives access to the thumbnail, title, subtitle, duration and menu views of a binding.
 */
public interface ItemViewExtractor {
	View getThumbnailView(android.databinding.k binding);

	View getTitleView(android.databinding.k binding);

	View getSubtitleView(android.databinding.k binding);

	View getDurationView(android.databinding.k binding);

	View getMenuView(android.databinding.k binding);
}
