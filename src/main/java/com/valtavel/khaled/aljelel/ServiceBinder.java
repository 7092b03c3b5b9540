package com.valtavel.khaled.aljelel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that this app's bound services hand to clients in the same process. It holds the
 * service weakly, so a client that keeps the binder after unbinding does not keep a destroyed
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * The service that returned this binder from onBind.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
