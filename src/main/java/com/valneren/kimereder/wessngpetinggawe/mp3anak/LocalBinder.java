package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.os.Binder;

/**
 * Returned by a local service's onBind: hands the service itself to a client in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
