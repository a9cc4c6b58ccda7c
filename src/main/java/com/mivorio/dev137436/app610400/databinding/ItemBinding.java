/*
 * Holds the views that both item layouts share, found by id once when the binding is built, and
 * the ItemViewHolder handed in through the data-binding variable mechanism. Subclasses only
 * inflate their own layout and pass its root up, so every field here is ready as soon as inflate
 * returns.
 */
package com.mivorio.dev137436.app610400.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev137436.app610400.ItemViewHolder;
import com.mivorio.dev137436.app610400.R;

/**
 * The views and the holder variable that list_item.xml and grid_item.xml share.
 */
public abstract class ItemBinding extends ViewDataBinding {
    /** The layouts' variable id of the holder. */
    public static final int HOLDER_VARIABLE = 26;

    public final ImageView thumbnail;
    public final TextView title;
    public final TextView subtitle;
    public final TextView duration;
    public final ImageButton menu;
    /**
     * Stays null until setVariable receives the holder, and each later call replaces it.
     */
    public ItemViewHolder holder;

    ItemBinding(View root) {
        super(root);
        // Each lookup runs once here: an id missing from the layout leaves its field null, and a
        // view of another class fails its cast while the binding is being built.
        thumbnail = (ImageView) root.findViewById(R.id.thumbnail);
        title = (TextView) root.findViewById(R.id.title);
        subtitle = (TextView) root.findViewById(R.id.subtitle);
        duration = (TextView) root.findViewById(R.id.duration);
        menu = (ImageButton) root.findViewById(R.id.menu);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Any other variable id is refused with false and leaves holder untouched; a value of the
        // wrong type makes the cast below throw ClassCastException.
        if (variableId != HOLDER_VARIABLE) {
            return false;
        }
        holder = (ItemViewHolder) value;
        return true;
    }
}
