/*
 * Wraps a service in a Binder that holds the service only weakly.
 */
package com.miritix.kennyg;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the services; the bound client reaches the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The reference does not keep the service alive: get() returns null once the service has
        // been collected, so clients must check the result.
        serviceRef = new WeakReference<>(service);
    }
}
