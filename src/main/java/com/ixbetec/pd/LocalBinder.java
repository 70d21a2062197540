package com.ixbetec.pd;

import android.os.Binder;

/**
 * The binder a local service returns from onBind, handing the service to a bound client.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
