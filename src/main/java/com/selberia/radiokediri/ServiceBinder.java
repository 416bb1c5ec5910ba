/*
 * Lets a bound client reach the service object that created the binder.
 */
package com.selberia.radiokediri;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself.
 *
 * @param <T> The class of the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        // The reference is weak, so the binder does not keep the service alive; get() can return
        // null once the service is collected.
        this.reference = new WeakReference<T>(service);
    }
}
