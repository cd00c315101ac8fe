/*
 * Holds its service only through a weak reference, so a bound client never keeps the service alive
 * and get() may return null once it is collected.
 */
package com.bellarix.lagurara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to in-process clients; they take the service from {@code serviceRef}.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
