package com.ixrotor.AlfarizkiDev;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: audio URL -> {@link CacheItem}, at most capacity items. When a
 * new item does not fit, the least recently used item goes: its file is deleted and deleteListener
 * is told. statusListener is told each time an item's state changes. The methods may be called from
 * any thread (the savers and loaders run on worker threads); listeners are told outside the lock.
 *
 * <p>The cached files live in the folder "audio_cache" under java.io.tmpdir (Android points it at
 * the app's cache folder), each named by the SHA-1 of its URL plus the URL's file extension.
 *
 * <p>save and prepare write and read the app file of the given name with a DataOutputStream: int
 * {@link #FORMAT_VERSION}, int item count, then for each item from the least to the most recently
 * used: UTF key, UTF state name, boolean cached, UTF path, int size.
 */
public class AudioCacheMap {
	/**
	 * Told once for each evicted item that had a path; success is true when the file was deleted
	 * or was already gone.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/** A map that keeps nothing, for a field that has no cache yet. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * save writes this first, and prepare rejects a file whose first int differs.
	 */
	static final int FORMAT_VERSION = 1;

	/**
	 * Public and volatile so they can be swapped from any thread; each use copies the field into a
	 * local first, so a listener cleared mid-call is never dereferenced.
	 */
	public volatile DeleteListener deleteListener;
	public volatile StatusListener statusListener;

	/**
	 * evict trims the map to this size after every change; a capacity of 0, as in EMPTY, evicts
	 * everything that is put in.
	 */
	private final int capacity;
	private final String directory;
	/** In access order: the first entry is the least recently used. */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap() {
		this(AudioCacheService.defaultCacheSize(), null);
	}

	/**
	 * deleteListener may be null; statusListener starts null and is set through its field.
	 */
	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		this.directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/**
	 * containsKey leaves the access order alone, whereas getItem makes the key the most recently
	 * used.
	 */
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * Returns {@link CacheItem#empty()} for a key the map does not hold.
	 */
	public synchronized CacheItem getItem(String key) {
		// get counts as an access in this access-ordered map, so even reading an item's state
		// moves it away from eviction.
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.State getState(String key) {
		return getItem(key).state;
	}

	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	public String getLocalPath(String key) {
		return getItem(key).path;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * The folder of the item's file, or the cache folder when the item has no path.
	 */
	public String getItemDirectory(String key) {
		String path = getLocalPath(key);
		return path.length() > 0 ? new File(path).getParent() : directory;
	}

	/**
	 * A path in the cache folder for the file of url.
	 */
	public String createPath(String url) {
		// getFileExtensionFromUrl gives "" when the URL has no extension it recognises, and the
		// name is then the bare hash; a URL ending in song.mp3 gives the hash plus ".mp3".
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		// Hashing gives the same URL the same file name every time and keeps the URL's characters
		// out of the file name.
		String name = sha1(url) + (extension.length() > 0 ? "." + extension : "");
		return new File(directory, name).getAbsolutePath();
	}

	/**
	 * Each setter passes null for the fields it leaves alone, and update carries those over from
	 * the current item.
	 */
	public void setState(String key, CacheItem.State state) {
		update(key, state, null, null, null);
	}

	public void setFlag(String key, boolean cached) {
		update(key, null, cached, null, null);
	}

	public void setSize(String key, int size) {
		update(key, null, null, null, size);
	}

	public void setSizeAndState(String key, int size, CacheItem.State state) {
		update(key, state, null, null, size);
	}

	public void setItemPath(String key, String path) {
		update(key, null, null, path, null);
	}

	/**
	 * Puts the items of other into this map, other's least recently used first. An item of other
	 * replaces ours of the same key, unless ours is cached and other's is not: ours has the file.
	 * Items that no longer fit are then evicted as usual.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// The snapshot is taken before locking this map, so two maps' locks are never held
		// together, which could deadlock if two maps merged into each other at once.
		List<Map.Entry<String, CacheItem>> incoming = other.snapshot();
		List<Map.Entry<String, CacheItem>> evicted;
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : incoming) {
				CacheItem ours = items.get(entry.getKey());
				// put also makes the key the most recently used, so after the loop other's items
				// sit above ours in other's order.
				if (ours == null || !ours.cached || entry.getValue().cached)
					items.put(entry.getKey(), entry.getValue());
			}
			// Evicted while the lock is held; the files are deleted only after it is released.
			evicted = evict();
		}
		deleteFiles(evicted);
	}

	/**
	 * Writes the map to the app file fileName. A task cancelled before the end leaves the file as
	 * it was.
	 */
	public void save(Context context, String fileName, CancellableTask task) throws IOException {
		// Working on a copy keeps the lock free while the items are serialised and written.
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		// Serialised into memory first, so the file is opened only when every entry is written and
		// the task is still live; a cancel therefore never truncates the old file.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(FORMAT_VERSION);
		// The count comes from the same snapshot as the entries, so it always matches the number
		// written after it.
		data.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries) {
			if (task.isCancelled())
				return;
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.state.name());
			data.writeBoolean(item.cached);
			data.writeUTF(item.path);
			data.writeInt(item.size);
		}
		if (task.isCancelled())
			return;
		// MODE_PRIVATE replaces whatever the file held before.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			bytes.writeTo(out);
		} finally {
			out.close();
		}
	}

	/**
	 * Replaces the items of the map with those saved in the app file fileName. A task cancelled
	 * before the end leaves the map as it was.
	 * @throws java.io.FileNotFoundException when there is no such file
	 */
	public void prepare(Context context, String fileName, CancellableTask task) throws IOException {
		// Entries are gathered into a list first, so a cancelled or failing read leaves the map's
		// items unchanged.
		List<Map.Entry<String, CacheItem>> read = new ArrayList<>();
		DataInputStream data = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try {
			// A wrong version ends in IOException, as does a stream that ends early, since readInt
			// and readUTF then throw EOFException.
			if (data.readInt() != FORMAT_VERSION)
				throw new IOException(fileName + " is not an audio cache file");
			int count = data.readInt();
			for (int i = 0; i < count; i++) {
				if (task.isCancelled())
					return;
				String key = data.readUTF();
				CacheItem.State state;
				try {
					// valueOf rejects an unknown state name with IllegalArgumentException,
					// rethrown as IOException so callers handle one failure type.
					state = CacheItem.State.valueOf(data.readUTF());
				} catch (IllegalArgumentException e) {
					throw new IOException(fileName + ": " + e.getMessage());
				}
				boolean cached = data.readBoolean();
				String path = data.readUTF();
				read.add(entry(key, new CacheItem(state, cached, path, data.readInt())));
			}
		} finally {
			data.close();
		}
		// Checked once more after reading, so a cancel that comes during the last item still
		// leaves the map as it was.
		if (task.isCancelled())
			return;
		List<Map.Entry<String, CacheItem>> evicted;
		synchronized (this) {
			// Refilled in file order, least recent first, so the restored access order matches the
			// saved one; items beyond capacity are evicted from the oldest and their files
			// deleted.
			items.clear();
			for (Map.Entry<String, CacheItem> entry : read)
				items.put(entry.getKey(), entry.getValue());
			evicted = evict();
		}
		deleteFiles(evicted);
	}

	/**
	 * Builds a new CacheItem from the current one, or from CacheItem.empty() for a new key, with
	 * each non-null argument replacing its field; put also makes the key the most recently used.
	 * previous is null for a new key, so the first state set always reaches the status listener.
	 */
	private void update(String key, CacheItem.State state, Boolean cached, String path, Integer size) {
		CacheItem.State previous;
		List<Map.Entry<String, CacheItem>> evicted;
		synchronized (this) {
			CacheItem item = items.get(key);
			previous = item != null ? item.state : null;
			if (item == null)
				item = CacheItem.empty();
			items.put(key, new CacheItem(
					state != null ? state : item.state,
					cached != null ? cached : item.cached,
					path != null ? path : item.path,
					size != null ? size : item.size));
			evicted = evict();
		}
		deleteFiles(evicted);
		StatusListener listener = statusListener;
		if (state != null && state != previous && listener != null)
			listener.onStatusChanged(key, state);
	}

	/** Removes the least recently used items beyond capacity; called holding the lock. */
	private List<Map.Entry<String, CacheItem>> evict() {
		// Walks from the eldest entry, removing through the iterator until the size is within
		// capacity; for example, capacity 2 with 3 items removes only the first. Each entry is
		// copied into an immutable one before removal.
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while (items.size() > capacity && eldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			evicted.add(entry(entry.getKey(), entry.getValue()));
			eldest.remove();
		}
		return evicted;
	}

	private void deleteFiles(List<Map.Entry<String, CacheItem>> evicted) {
		for (Map.Entry<String, CacheItem> entry : evicted) {
			String path = entry.getValue().path;
			// Items with an empty path have no file and produce no callback.
			if (path.length() > 0) {
				File file = new File(path);
				// delete returns false for a file that is already gone; the exists check counts
				// that as success, so only a file that remains is reported as failed.
				boolean success = file.delete() || !file.exists();
				DeleteListener listener = deleteListener;
				if (listener != null)
					listener.onDeleted(entry.getKey(), path, success);
			}
		}
	}

	/**
	 * Copied under the lock so callers can iterate without holding it; iterating entrySet does not
	 * change the access order.
	 */
	private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			entries.add(entry(entry.getKey(), entry.getValue()));
		return entries;
	}

	private static Map.Entry<String, CacheItem> entry(String key, CacheItem item) {
		return new AbstractMap.SimpleImmutableEntry<>(key, item);
	}

	private static String sha1(String text) {
		try {
			// Each of SHA-1's 20 bytes becomes two lowercase hex digits, negative bytes as their
			// unsigned value (-1 gives ff), so the name is always 40 characters.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// The Java platform requires both SHA-1 and UTF-8, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}
}
