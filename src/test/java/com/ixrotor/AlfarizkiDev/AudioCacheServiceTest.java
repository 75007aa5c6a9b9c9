/*
 * Exercises AudioCacheService and the IntentServices it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) under Robolectric. A local HttpServer answers by URL path:
 * /big returns BIG, /missing returns 404, /slow holds until release, /page sends text/html, and
 * anything else returns AUDIO. Robolectric only records service starts, so each test takes the
 * intent with next and runs it with run or a ServiceController. A LocalBroadcastManager receiver
 * collects every broadcast for all and last to inspect. The Waiting subclasses block inside a file
 * call so that a cancel can arrive mid-operation, and java.io.tmpdir points at the temporary
 * folder, where the audio_cache directory is created.
 */
package com.ixrotor.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The audio cache service and its helpers, driven as Android drives them; 127.0.0.1 stands for the web. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The action and extra strings below must match the ones the services use exactly, or no
	 * broadcast is received and no extra is found.
	 */
	static final String P = "com.ixrotor.ExampleStudio.";
	static final String AC = P + "AudioCache.broadcast.", FD = P + "FileDownloader.broadcast.";
	static final String FROM_URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", FILENAME = P + "extra.FILENAME";
	/**
	 * AUDIO is 3000 bytes and BIG is 3 MB, so BIG passes one 2 MB progress step and then ends,
	 * which gives the two PROGRESS broadcasts expected below; both arrays hold only zeros.
	 */
	static final byte[] AUDIO = new byte[3000], BIG = new byte[3 * 1024 * 1024];

	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * requested opens once /slow has been hit, and release lets that response continue; tearDown
	 * opens release so the server thread is not left waiting.
	 */
	private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Holds the download notification as it stood at each PROGRESS broadcast.
	 */
	private final List<Notification> shownOnProgress = new ArrayList<>();
	private String tmpdir, base;
	private HttpServer server;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	/** The file call ("input" or "output") at which the Waiting services below wait. */
	static String waitIn;
	/**
	 * waiting opens when the worker reaches the chosen call, and goOn lets it continue; they are
	 * static because the Waiting services are built by Robolectric and can reach only static
	 * state.
	 */
	static CountDownLatch waiting, goOn;

	/**
	 * Runs on the service's worker thread and blocks for at most 10 seconds; an interrupt fails
	 * the test.
	 */
	static void pause(String call) {
		// Only the configured call pauses, so a WaitingUpdater waits either in its input or in its
		// output, never in both.
		if (call.equals(waitIn)) {
			waiting.countDown();
			try { goOn.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/**
	 * Public and static so that Robolectric can instantiate it by class; it pauses before opening
	 * its output file and otherwise behaves as AudioCacheSaver.
	 */
	public static class WaitingSaver extends AudioCacheSaver {
		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			pause("output");
			return super.openFileOutput(name, mode);
		}
	}

	/**
	 * Pauses before opening its input file and otherwise behaves as AudioCacheLoader.
	 */
	public static class WaitingLoader extends AudioCacheLoader {
		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			pause("input");
			return super.openFileInput(name);
		}
	}

	/**
	 * Can pause before either its read or its write, depending on waitIn.
	 */
	public static class WaitingUpdater extends AudioCacheUpdater {
		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException {
			pause("input");
			return super.openFileInput(name);
		}

		@Override
		public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
			pause("output");
			return super.openFileOutput(name, mode);
		}
	}

	/**
	 * Records every matching broadcast in arrival order for all and last.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
			// The service, registered first, has just handled the same broadcast.
			if ((FD + "PROGRESS").equals(intent.getAction()))
				shownOnProgress.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(R.id.audio_download_notification));
		}
	};

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		// The previous tmpdir is kept for tearDown; the cache directory is created under
		// java.io.tmpdir, so each test gets a fresh one.
		tmpdir = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		// Port 0 binds a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The response is chosen by path prefix; /slow counts down requested before waiting,
			// which tells the test that the request reached the server.
			byte[] body = path.startsWith("/big") ? BIG : AUDIO;
			int code = path.startsWith("/missing") ? 404 : 200;
			if (path.startsWith("/slow")) {
				requested.countDown();
				try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			}
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
			// A positive length sends a fixed Content-Length, which is the total that PROGRESS
			// reports as TOTAL_BYTES.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// The service is created but not started; its binder hands the instance to the test for
		// direct calls.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = ((AudioCacheBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
		IntentFilter filter = new IntentFilter();
		// Only the actions listed here reach the receiver, so any broadcast a test inspects must
		// be listed.
		for (String action : new String[] {AC + "DOWNLOADED", AC + "ALREADY_IN_CACHE", AC + "DELETED", AC + "SAVED", AC + "LOADED",
				AC + "ERROR", FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED", FD + "ERROR",
				P + "AudioCacheSaver.broadcast.ERROR", P + "AudioCacheSaver.broadcast.CANCELLED",
				P + "AudioCacheLoader.broadcast.CANCELLED", P + "AudioCacheUpdater.broadcast.CANCELLED"})
			filter.addAction(action);
		// A broadcast that carries CATEGORY_DEFAULT matches only if the filter lists that category
		// too; broadcasts without categories match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		// Opening release ends any /slow response still held, so the server can stop.
		release.countDown();
		server.stop(0);
		// Restores tmpdir so later tests in the same JVM do not use this test's deleted folder.
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 10 ms for up to 10 seconds, delivering main-looper work before each check so
	 * that broadcasts posted from worker threads reach the receiver.
	 */
	private void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (idle(); !done.getAsBoolean(); idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The next service started of that class; services of other classes started before it are passed over. */
	private Intent next(Class<?> cls) {
		// Recorded starts that are passed over are consumed and cannot be fetched later.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		throw new AssertionError("no " + cls.getSimpleName() + " started");
	}

	/**
	 * Runs onHandleIntent on this thread, then delivers the broadcasts it posted.
	 */
	private <S extends IntentService> void run(Class<S> cls, Intent intent) {
		Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
		idle();
	}

	/**
	 * Delivers the action straight to the already created service's onStartCommand with start id
	 * 1, without Robolectric recording a start.
	 */
	private void send(String action, String extra, String value) {
		controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(extra, value)).startCommand(0, 1);
	}

	private List<Intent> all(String action) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : received)
			if (intent.getAction().equals(action))
				found.add(intent);
		return found;
	}

	/**
	 * Returns null when no such broadcast arrived, which lets tests check that a broadcast is
	 * absent.
	 */
	private Intent last(String action) {
		List<Intent> found = all(action);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/**
	 * Starts the service on its worker; while the worker waits in the file call, CANCEL comes and the
	 * service, stopped by itself, is destroyed as Android does; then the worker goes on. Waits for the
	 * broadcast.
	 */
	private void cancelWhileIn(String call, Class<? extends IntentService> cls, Intent start, String cancel, String broadcast)
			throws Exception {
		// Clearing received makes last(broadcast) match only this run's broadcast.
		received.clear();
		waitIn = call;
		waiting = new CountDownLatch(1);
		goOn = new CountDownLatch(1);
		// The worker takes the start intent on its own thread and blocks in pause; waiting shows
		// it got there.
		ServiceController<? extends IntentService> started = Robolectric.buildService(cls, start).create().startCommand(0, 1);
		assertTrue(waiting.await(10, TimeUnit.SECONDS));
		// Start id 2 delivers the cancel action on this thread while the worker is still held, and
		// destroy follows.
		started.withIntent(new Intent(cancel)).startCommand(0, 2).destroy();
		// Only now does the worker leave pause and meet the cancel.
		goOn.countDown();
		await(() -> last(broadcast) != null);
	}

	/**
	 * Reads a saved map from the app's files with a fresh, uncancelled signal.
	 */
	private AudioCacheMap read(String fileName) throws Exception {
		AudioCacheMap map = new AudioCacheMap();
		map.prepare(app, fileName, new CancelSignal());
		return map;
	}

	@Test
	public void downloadFetchesIntoCacheAndThenAnswersAlreadyInCache() throws Exception {
		String url = base + "/song.mp3", missing = base + "/missing.mp3";
		// An empty url is refused.
		assertFalse(service.download(""));
		send("DOWNLOAD", FROM_URI, url);
		// DOWNLOAD only queues the item; the FileDownloader start stays recorded until it is run.
		assertEquals(CacheItem.State.QUEUED, service.getItem(url).state);
		run(FileDownloader.class, next(FileDownloader.class));

		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertEquals(item.path, last(AC + "DOWNLOADED").getStringExtra(TO_PATH));
		assertEquals(new File(folder.getRoot(), "audio_cache"), new File(item.path).getParentFile());
		assertTrue(Arrays.equals(AUDIO, Files.readAllBytes(new File(item.path).toPath())));
		// A 3000-byte file gives a first PROGRESS that already shows all of its bytes.
		assertEquals(AUDIO.length, shownOnProgress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));

		// The second request finds the file cached, so it answers ALREADY_IN_CACHE instead of
		// starting a download.
		assertTrue(service.download(url));
		idle();
		assertEquals(item.path, last(AC + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
		assertTrue(shadowOf(service).isForegroundStopped()); // the refused and the cached request left no foreground

		// /missing answers 404, and the FILE extra of the ERROR broadcast carries that status.
		assertTrue(service.enqueueDownload(missing, false, false, null));
		run(FileDownloader.class, next(FileDownloader.class));
		assertEquals(CacheItem.State.ERROR, service.getItem(missing).state);
		assertTrue(last(AC + "ERROR").getStringExtra(P + "extra.FILE").contains("404"));
	}

	@Test
	public void cancelDownloadStopsTheRunningDownloadOnly() throws Exception {
		String url = base + "/slow.mp3", queued = base + "/queued.mp3";
		assertTrue(service.download(url));
		// Started through a controller instead of run, so the worker thread blocks on /slow while
		// the test continues.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next(FileDownloader.class))
				.create().startCommand(0, 1);
		// Waiting on requested makes sure the slow transfer is under way before the second
		// download and the cancel arrive.
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		assertTrue(service.download(queued));
		// The queued download goes to the same downloader instance, whose worker takes intents in
		// order.
		downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);

		// cancelDownload records a FileDownloader start carrying the cancel, which is delivered
		// next through onStartCommand while the slow transfer is still running.
		service.cancelDownload(url);
		downloader.withIntent(next(FileDownloader.class)).startCommand(0, 3);
		assertFalse(shadowOf(downloader.get()).isStoppedBySelf()); // Android would drop the queued download
		// Releasing /slow lets the cancelled transfer end and the queued download run.
		release.countDown();
		await(() -> service.isCached(queued));
		downloader.destroy();

		// There is exactly one CANCELLED, for the slow url, and no ERROR, so the queued download
		// is unaffected.
		assertEquals(1, all(FD + "CANCELLED").size());
		assertEquals(CacheItem.State.CANCELLED, service.getItem(url).state);
		assertFalse(service.isCached(url));
		// No partial file is left at the item's local path.
		assertFalse(new File(service.getLocalPath(url)).exists());
		assertNull(last(FD + "ERROR"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = base + "/delete.mp3";
		service.download(url);
		run(FileDownloader.class, next(FileDownloader.class));
		String path = service.getLocalPath(url);
		assertTrue(new File(path).exists());

		send("DELETE", FROM_URI, url);
		await(() -> last(AC + "DELETED") != null);
		assertEquals(path, last(AC + "DELETED").getStringExtra(TO_PATH));
		assertFalse(new File(path).exists());
		// A deleted item stays in the map as READY instead of being removed.
		assertEquals(CacheItem.State.READY, service.getItem(url).state);
		assertFalse(service.isCached(url));
	}

	@Test
	public void saveCacheWritesTheMap() throws Exception {
		String url = base + "/saved.mp3";
		// Size and flag are set with no file behind them, which shows that save writes the values
		// exactly as given.
		service.setItemSizeAndState(url, 42, CacheItem.State.DOWNLOADED);
		service.setItemFlag(url, true);
		send("SAVE_CACHE", FILENAME, "saved");
		run(AudioCacheSaver.class, next(AudioCacheSaver.class));

		assertEquals("saved", last(AC + "SAVED").getStringExtra(FILENAME));
		CacheItem saved = read("saved").getItem(url);
		assertEquals(CacheItem.State.DOWNLOADED, saved.state);
		assertEquals(42, saved.size);
		assertTrue(saved.cached);

		run(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class)); // no extras at all
		// Without a FILENAME extra, the saver broadcasts its own ERROR exactly once.
		assertEquals(1, all(P + "AudioCacheSaver.broadcast.ERROR").size());
	}

	@Test
	public void cancelDuringSaveIsReportedAsCancelled() throws Exception {
		// The saver finds the map to write under the name it is given.
		AudioCacheService.putCacheMap("saved", new AudioCacheMap());
		cancelWhileIn("output", WaitingSaver.class, new Intent().putExtra(FILENAME, "saved"),
				P + "AudioCacheSaver.action.CANCEL", P + "AudioCacheSaver.broadcast.CANCELLED");
	}

	@Test
	public void loadCacheReadsTheCurrentFileBack() throws Exception {
		String url = base + "/loaded.mp3";
		// switchToFile alone records an AudioCacheLoader start for the named file.
		service.switchToFile("loaded");
		run(AudioCacheLoader.class, next(AudioCacheLoader.class));
		assertEquals("", last(AC + "ERROR").getStringExtra(P + "extra.FILE")); // no such file yet

		AudioCacheMap onDisk = new AudioCacheMap();
		onDisk.setItemPath(url, "/music/loaded.mp3");
		onDisk.setFlag(url, true);
		onDisk.setSizeAndState(url, 9, CacheItem.State.DOWNLOADED);
		onDisk.save(app, "loaded", new CancelSignal());
		// An empty FILENAME makes LOAD_CACHE load the current file, which is "loaded" here.
		send("LOAD_CACHE", FILENAME, "");
		run(AudioCacheLoader.class, next(AudioCacheLoader.class));

		assertEquals("loaded", last(AC + "LOADED").getStringExtra(FILENAME));
		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);
		assertEquals("/music/loaded.mp3", item.path);
		assertEquals(9, item.size);
		assertTrue(item.cached);

		// A WaitingLoader reads the same file again and is cancelled as it opens it.
		cancelWhileIn("input", WaitingLoader.class, new Intent().putExtra(FILENAME, "loaded"),
				P + "AudioCacheLoader.action.CANCEL", P + "AudioCacheLoader.broadcast.CANCELLED");
	}

	@Test
	public void switchToFileSavesTheCurrentMapAndLoadsTheOther() throws Exception {
		String first = base + "/first.mp3", second = base + "/second.mp3";
		AudioCacheMap onDisk = new AudioCacheMap();
		onDisk.setState(second, CacheItem.State.DOWNLOADED);
		onDisk.save(app, "next", new CancelSignal());
		service.switchToFile("previous");
		service.setItemState(first, CacheItem.State.DOWNLOADED);

		// Switching from previous to next records a saver for the old map and then a loader for
		// the new one.
		service.switchToFile("next");
		run(AudioCacheSaver.class, next(AudioCacheSaver.class));
		run(AudioCacheLoader.class, next(AudioCacheLoader.class));

		assertEquals("previous", last(AC + "SAVED").getStringExtra(FILENAME));
		assertEquals(CacheItem.State.DOWNLOADED, read("previous").getState(first));
		assertEquals("next", last(AC + "LOADED").getStringExtra(FILENAME));
		assertEquals(CacheItem.State.DOWNLOADED, service.getItem(second).state);
		// The loaded map replaces the current one, so first is gone.
		assertFalse(service.containsItem(first));
	}

	@Test
	public void startLoaderIfNeededMergesAndDeletesTheOtherFile() throws Exception {
		String ours = base + "/ours.mp3", theirs = base + "/theirs.mp3";
		service.setItemState(ours, CacheItem.State.DOWNLOADED);
		AudioCacheMap other = new AudioCacheMap();
		other.setState(theirs, CacheItem.State.ERROR);
		other.save(app, "other", new CancelSignal());

		// The other file's items are merged into the current map with ours kept, and the file is
		// then deleted.
		service.startLoaderIfNeeded("other");
		run(AudioCacheLoader.class, next(AudioCacheLoader.class));
		assertEquals("other", last(AC + "LOADED").getStringExtra(FILENAME));
		assertEquals(CacheItem.State.DOWNLOADED, service.getItem(ours).state);
		assertEquals(CacheItem.State.ERROR, service.getItem(theirs).state);
		// The file is deleted after LOADED, so the test polls for it.
		await(() -> !app.getFileStreamPath("other").exists());

		service.startLoaderIfNeeded("other"); // marked not found: no second load
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		String url = base + "/other.mp3";
		// The download is queued while previous is current, so after the switch its completion
		// goes to an AudioCacheUpdater that writes into the previous file instead of the current
		// map.
		service.switchToFile("previous");
		assertTrue(service.download(url));
		service.switchToFile("next");
		run(FileDownloader.class, next(FileDownloader.class));
		assertFalse(service.containsItem(url));

		run(AudioCacheUpdater.class, next(AudioCacheUpdater.class));
		Intent downloaded = last(AC + "DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra(FROM_URI));
		AudioCacheMap recorded = read("previous");
		assertEquals(CacheItem.State.DOWNLOADED, recorded.getState(url));
		assertTrue(recorded.isCached(url));
		assertEquals(downloaded.getStringExtra(TO_PATH), recorded.getLocalPath(url));
	}

	@Test
	public void cancelDuringTheUpdateIsReportedAsCancelled() throws Exception {
		String url = base + "/other.mp3";
		// An empty saved map gives the updater a file to open.
		new AudioCacheMap().save(app, "other", new CancelSignal());
		Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED").putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other")
				.putExtra(P + "extra.KEY", url).putExtra(P + "extra.PATH", "/music/other.mp3");
		String cancel = P + "AudioCacheUpdater.action.CANCEL", cancelled = P + "AudioCacheUpdater.broadcast.CANCELLED";
		// Cancelled before its read, the updater writes nothing, so url stays out of the file.
		cancelWhileIn("input", WaitingUpdater.class, update, cancel, cancelled);
		assertFalse(read("other").contains(url));
		// The second run is cancelled just before the write.
		cancelWhileIn("output", WaitingUpdater.class, update, cancel, cancelled);
	}

	@Test
	public void boundQueriesAnswerFromTheMap() {
		String url = base + "/bound.mp3", unknown = base + "/unknown.mp3";
		// An item can be DOWNLOADED and cached with no path set; getLocalPath then returns an
		// empty string.
		service.setItemSizeAndState(url, 5, CacheItem.State.DOWNLOADED);
		service.setItemFlag(url, true);

		assertEquals(5, service.getItem(url).size);
		assertTrue(service.containsItem(url));
		assertTrue(service.isCached(url));
		assertEquals("", service.getLocalPath(url));
		assertEquals(new File(folder.getRoot(), "audio_cache").getPath(), service.getCacheDirectory());
		// This item's directory is the cache directory itself.
		assertEquals(service.getCacheDirectory(), service.getItemDirectory(url));
		// An unknown key returns the shared empty item instead of null, and the key is not added.
		assertSame(CacheItem.empty(), service.getItem(unknown));
		assertFalse(service.containsItem(unknown));
		assertFalse(service.isCached(unknown));
	}

	@Test
	public void fileDownloaderReportsProgressAndRefusesAPage() throws Exception {
		File big = new File(folder.getRoot(), "big.mp3"), page = new File(folder.getRoot(), "page.mp3");
		// FileDownloader runs directly here, without the service, writing to an explicit target
		// path.
		run(FileDownloader.class, new Intent(app, FileDownloader.class)
				.putExtra(FROM_URI, base + "/big.mp3").putExtra(TO_PATH, big.getPath()));
		assertEquals(big.getPath(), last(FD + "DOWNLOADING").getStringExtra(TO_PATH));
		List<Intent> progress = all(FD + "PROGRESS");
		assertEquals(2, progress.size()); // every 2 MB and at the end
		assertEquals(BIG.length, progress.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertEquals(BIG.length, progress.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertEquals(big.getPath(), last(FD + "DOWNLOADED").getStringExtra(TO_PATH));
		assertEquals(BIG.length, big.length());
		run(FileDownloader.class, new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
				.putExtra(FROM_URI, base + "/big.mp3"));
		assertNull(last(FD + "ERROR")); // a cancel that reaches the worker is no download

		// The page answers text/html, which is on the refused list, so the download fails with
		// that type in its message and leaves no file.
		run(FileDownloader.class, new Intent(app, FileDownloader.class)
				.putExtra(FROM_URI, base + "/page").putExtra(TO_PATH, page.getPath())
				.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
		assertTrue(last(FD + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(page.exists());
	}
}
