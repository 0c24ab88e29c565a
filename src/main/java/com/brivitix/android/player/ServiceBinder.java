package com.brivitix.android.player;

import android.os.Binder;

/**
 * Hands the bound service itself to the client.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
