/*
 * Clients must check serviceReference.get() for null, since the service may already be collected.
 */
package com.solmetix.laguminang.terbaru;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: clients reach the service through it. The
 * reference is weak, so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
