package com.jalvodex.song.kpop.dynamite;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a bound client in this process gets the service
 * back from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
