/*
 * Callback for a long press on an item view and its holder.
 */
package com.mivorio.dev137436.app610400;

import android.view.View;

public interface ItemLongClickListener {
    boolean onItemLongClick(View view, ItemViewHolder vh);
}
