package com.nordeto.hyunamusicofalbum;

import android.os.Binder;

/**
 * Binder for a service that runs in the client's own process: it hands the client the service.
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
