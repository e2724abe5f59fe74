package com.mivorio.dev603083.app689680;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the services; clients get the service itself from its reference.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
