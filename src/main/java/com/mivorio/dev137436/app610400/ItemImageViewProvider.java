/*
 * Returns the image view to use from an item's data binding.
 */
package com.mivorio.dev137436.app610400;

import android.view.View;

public interface ItemImageViewProvider {
	View getItemImageViewFromBinding(android.databinding.ViewDataBinding binding);
}
