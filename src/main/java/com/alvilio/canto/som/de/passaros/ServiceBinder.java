package com.alvilio.canto.som.de.passaros;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Local binder handing a bound client its service; the reference is weak so the binder never keeps a destroyed service alive. */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients must check get() for null, as the service may already be collected.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
