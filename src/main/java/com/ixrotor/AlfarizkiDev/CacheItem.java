/*
 * Holds one audio URL's cache entry in four final fields. A change means a new CacheItem. A URL
 * without an entry is represented by the single shared EMPTY instance.
 */
package com.ixrotor.AlfarizkiDev;

/**
 * One entry of an {@link AudioCacheMap}: the download state of an audio URL, whether its file is in
 * the cache, the file's local path and its size. Items are immutable; the map replaces an item to
 * change it.
 */
public final class CacheItem {
	public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * One instance serves every empty() call; this works only because none of its fields can
	 * change.
	 */
	private static final CacheItem EMPTY = new CacheItem(State.READY, false, "", 0);

	public final State state;
	public final boolean cached;
	/** The cached file, or "" when none has been assigned. */
	public final String path;
	/**
	 * 0 for the empty item, where no file has been assigned.
	 */
	public final int size;

	CacheItem(State state, boolean cached, String path, int size) {
		this.state = state;
		this.cached = cached;
		this.path = path;
		this.size = size;
	}

	/**
	 * The item of a URL that the cache does not hold: READY, not cached, no path, size 0.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
