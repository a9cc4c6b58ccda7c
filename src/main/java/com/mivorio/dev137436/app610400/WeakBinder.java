package com.mivorio.dev137436.app610400;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A {@link Binder} that keeps only a weak reference to the local object
 * it was created for.
 */
public final class WeakBinder<S> extends Binder {
    WeakReference<S> serviceReference;
    private String tag = "LocalBinder";

    public WeakBinder(S localService) {
        // The binder does not keep the object alive, so serviceReference.get() may return null later.
        this.serviceReference = new WeakReference<S>(localService);
    }
}
