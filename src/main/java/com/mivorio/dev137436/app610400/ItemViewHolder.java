package com.mivorio.dev137436.app610400;

import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.f.b_2;

import java.util.Set;

/**
 * Holds one row's binding and the request last set through setRequest, which getRequest returns
 * unchanged.
 */
public final class ItemViewHolder extends RecyclerView.ViewHolder implements RequestHolder {
    public final android.databinding.k binding;

    /**
     * Starts empty; public and mutable so other code can fill it.
     */
    public Set<ListItem> observers = new android.support.v4.f.b<>();

    private b_2 request;

    public ItemViewHolder(android.databinding.k binding) {
        super(binding.b);
        this.binding = binding;
        // binds this holder to the layout variable with id 26
        binding.a(26, this);
    }

    public
    @Override
    b_2 getRequest() {
        return request;
    }

    public
    @Override
    void setRequest(b_2 request) {
        this.request = request;
    }
}
