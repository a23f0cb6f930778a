package com.gartatec.meguide;

import android.app.Service;
import android.os.Binder;

/**
 * The Binder that a service's onBind returns, handing the bound service to the caller in the app.
 *
 * @param <T> the type of the service
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    /**
     * @param service the service to hand to the caller
     */
    public ServiceBinder(final T service) {
        this.service = service;
    }

    /**
     * @return the bound service
     */
    public T getService() {
        return this.service;
    }
}
