/*
 * Wraps an item's data binding in a recycler view holder and stores the Glide request last set for
 * it.
 */
package com.mivorio.dev137436.app610400;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.mivorio.dev137436.app610400.databinding.ItemBinding;

import java.util.Set;

public final class ItemViewHolder extends RecyclerView.ViewHolder implements RequestHolder {
    public final android.databinding.ViewDataBinding binding;

    public Set<ListItem> observers = new android.support.v4.util.ArraySet<>();

    /**
     * Null until setRequest is called.
     */
    private Request request;

    public ItemViewHolder(android.databinding.ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        // Exposes this holder to the layout through the binding's holder variable, set once at
        // construction.
        binding.setVariable(ItemBinding.HOLDER_VARIABLE, this);
    }

    public
    @Override
    Request getRequest() {
        return request;
    }

    public
    @Override
    void setRequest(Request request) {
        this.request = request;
    }
}
