/*
 * A callback with one method, which receives the item's key and its new CacheItem state.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * Told by an {@link AudioCacheMap} each time the state of one of its items changes.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.State state);
}
