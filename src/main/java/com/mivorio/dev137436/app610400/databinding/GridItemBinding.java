/*
 * Inflates grid_item.xml without attaching it to the parent and passes the root to ItemBinding,
 * which finds the shared views; the private constructor leaves inflate as the only way to build
 * one.
 */
package com.mivorio.dev137436.app610400.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev137436.app610400.R;

/**
 * The binding of grid_item.xml.
 */
public final class GridItemBinding extends ItemBinding {
    private GridItemBinding(View root) {
        super(root);
    }

    public static GridItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return new GridItemBinding(inflater.inflate(R.layout.grid_item, parent, false));
    }
}
