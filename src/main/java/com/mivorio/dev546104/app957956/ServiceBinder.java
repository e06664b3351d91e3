package com.mivorio.dev546104.app957956;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service only weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; clients call serviceRef.get()
 * and check the result for null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Weak only: get() gives null once the service has been collected.
        serviceRef = new WeakReference<T>(service);
    }
}
