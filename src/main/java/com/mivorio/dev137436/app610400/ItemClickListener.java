/*
 * Callback for a tap on an item view, together with its holder.
 */
package com.mivorio.dev137436.app610400;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View v, ItemViewHolder vh);
}
