/*
 * Casts a generic data binding to GridItemBinding and returns the thumbnail, title, subtitle,
 * duration and menu views of the grid item layout.
 */
package com.mivorio.dev137436.app610400;

import android.view.View;

import com.mivorio.dev137436.app610400.databinding.GridItemBinding;

public final class GridItemViews implements ItemViewExtractor {
	@Override
	public View getThumbnailView(android.databinding.ViewDataBinding binding) {
		// Throws ClassCastException if the binding was not made from the grid item layout, and the
		// same holds for every getter here.
		return ((GridItemBinding) binding).thumbnail;
	}

	@Override
	public View getTitleView(android.databinding.ViewDataBinding binding) {
		return ((GridItemBinding) binding).title;
	}

	@Override
	public View getSubtitleView(android.databinding.ViewDataBinding binding) {
		return ((GridItemBinding) binding).subtitle;
	}

	@Override
	public View getDurationView(android.databinding.ViewDataBinding binding) {
		return ((GridItemBinding) binding).duration;
	}

	@Override
	public View getMenuView(android.databinding.ViewDataBinding binding) {
		return ((GridItemBinding) binding).menu;
	}
}
