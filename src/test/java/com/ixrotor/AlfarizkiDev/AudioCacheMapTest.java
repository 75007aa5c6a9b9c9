/*
 * Drives AudioCacheMap directly, with Robolectric supplying the Context for its save files and a
 * TemporaryFolder supplying real files to evict. Each test builds small maps of capacity 2 or 4
 * and checks one rule. Those rules are least-recently-used eviction with its deletion callback,
 * mergeFrom keeping our cached entries, prepare restoring what save wrote including use order, and
 * a cancelled CancelSignal leaving both file and map unchanged.
 */
package com.ixrotor.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the audio cache rests on: eviction, merge, save/prepare, cancellation. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void evictionDeletesTheLeastRecentlyUsedFileAndTellsTheListener() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener records each deletion as one string of key, path and success
		// flag.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
		File a = folder.newFile("a.mp3"), b = folder.newFile("b.mp3");
		map.setItemPath("a", a.getPath());
		map.setItemPath("b", b.getPath());
		// Touching a makes b the least recently used, so adding c as the third key evicts b,
		// deletes its file and reports success as true.
		map.getItem("a");
		map.setState("c", CacheItem.State.QUEUED);

		assertEquals(Arrays.asList("b " + b.getPath() + " true"), deleted);
		assertFalse(b.exists());
		assertFalse(map.contains("b"));
		assertTrue(a.exists() && map.contains("a") && map.contains("c"));
	}

	@Test
	public void mergeTakesTheOtherItemsButKeepsOurCachedFiles() {
		AudioCacheMap ours = new AudioCacheMap(4, null), other = new AudioCacheMap(4, null);
		ours.setItemPath("a", "/cache/a.mp3");
		ours.setFlag("a", true);
		ours.setState("b", CacheItem.State.ERROR);
		other.setState("a", CacheItem.State.QUEUED);
		other.setState("b", CacheItem.State.DOWNLOADED);
		other.setState("c", CacheItem.State.READY);
		// a is cached in ours, so its path and flag survive although other has a as QUEUED; b is
		// not cached, so other's DOWNLOADED replaces ERROR; c exists only in other and is added.
		ours.mergeFrom(other);

		assertTrue(ours.isCached("a"));
		assertEquals("/cache/a.mp3", ours.getLocalPath("a"));
		assertEquals(CacheItem.State.DOWNLOADED, ours.getState("b"));
		assertTrue(ours.contains("c"));
	}

	@Test
	public void prepareReadsBackWhatSaveWroteInUseOrder() throws Exception {
		AudioCacheMap map = new AudioCacheMap(2, null);
		map.setItemPath("a", "/cache/a.mp3");
		map.setFlag("a", true);
		map.setSizeAndState("a", 7, CacheItem.State.DOWNLOADED);
		map.setState("b", CacheItem.State.ERROR);
		// Reading a after b was set leaves b as the least recently used, the order that save has
		// to preserve.
		map.getItem("a");
		map.save(context, "round", new CancelSignal());

		AudioCacheMap read = new AudioCacheMap(2, null);
		read.prepare(context, "round", new CancelSignal());
		assertEquals(CacheItem.State.ERROR, read.getState("b"));
		CacheItem a = read.getItem("a");
		// State, cached flag, path and size are compared together, so a mismatch in any one of
		// them fails.
		assertEquals(Arrays.asList(CacheItem.State.DOWNLOADED, true, "/cache/a.mp3", 7), Arrays.asList(a.state, a.cached, a.path, a.size));
		read.setState("c", CacheItem.State.QUEUED); // b was the least recently used when saved
		assertFalse(read.contains("b"));
		// Preparing from a name that was never saved must throw FileNotFoundException.
		try {
			read.prepare(context, "absent", new CancelSignal());
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void cancelledSaveAndPrepareChangeNothing() throws Exception {
		AudioCacheMap map = new AudioCacheMap(4, null);
		map.setState("a", CacheItem.State.DOWNLOADED);
		map.save(context, "kept", new CancelSignal());
		// The signal is cancelled before the call, so the second save writes nothing and the file
		// still holds only a.
		CancelSignal cancelled = new CancelSignal();
		cancelled.cancel();
		map.setState("b", CacheItem.State.QUEUED);
		map.save(context, "kept", cancelled);

		AudioCacheMap read = new AudioCacheMap(4, null);
		read.prepare(context, "kept", new CancelSignal());
		assertFalse(read.contains("b"));
		// z is in the map before the cancelled prepare, which must leave it in place instead of
		// replacing the contents with the file's.
		read.setState("z", CacheItem.State.READY);
		read.prepare(context, "kept", cancelled);
		assertTrue(read.contains("z"));
	}
}
