/*
 * Lets a bound client reach the local service through serviceRef. Callers must check
 * serviceRef.get() for null on every use, because the reference is weak.
 */
package com.quaririo.masteranburungkenari;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. It holds the service only weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; get() then returns null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
