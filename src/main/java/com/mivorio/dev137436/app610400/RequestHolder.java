/*
 * Lets an adapter clear a row's earlier image load before it starts a new one.
 */
package com.mivorio.dev137436.app610400;

import com.bumptech.glide.request.Request;

/**
 * Keeps the image request that is loading into a view, so it can be found again.
 */
public interface RequestHolder {
    Request getRequest();

    void setRequest(Request request);
}
