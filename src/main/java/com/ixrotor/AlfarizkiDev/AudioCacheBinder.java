/*
 * Generic over the service type, so getService hands back the instance already typed; the
 * reference is kept for the binder's whole life.
 */
package com.ixrotor.AlfarizkiDev;

import android.os.Binder;

/**
 * The binder a bound service returns from onBind: it hands a client in the same process the
 * service itself.
 */
public class AudioCacheBinder<S> extends Binder {
	private final S service;

	public AudioCacheBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
