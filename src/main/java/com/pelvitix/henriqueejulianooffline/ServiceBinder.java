/*
 * Keeps only a weak reference, so a client holding the binder does not keep the service from being
 * garbage-collected; clients must check the result of get() each time.
 */
package com.pelvitix.henriqueejulianooffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to its clients; serviceRef.get() may be null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
