/*
 * Inflates list_item.xml without attaching it to the parent and passes the root to ItemBinding,
 * which finds the shared views; the private constructor leaves inflate as the only way to build
 * one.
 */
package com.mivorio.dev137436.app610400.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev137436.app610400.R;

/**
 * The binding of list_item.xml.
 */
public final class ListItemBinding extends ItemBinding {
    private ListItemBinding(View root) {
        super(root);
    }

    public static ListItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return new ListItemBinding(inflater.inflate(R.layout.list_item, parent, false));
    }
}
