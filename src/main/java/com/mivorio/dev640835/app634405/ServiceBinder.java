package com.mivorio.dev640835.app634405;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the local service itself. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
