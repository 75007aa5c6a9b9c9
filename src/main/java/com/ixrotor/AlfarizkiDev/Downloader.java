/*
 * Streams one HTTP or HTTPS response into a local file, checking the status and the content type
 * before any byte is written. The caller's ProgressCallback first learns the announced length. It
 * then gets the running total each time at least a chunk has arrived, and it can stop the transfer
 * by returning true. The file is deleted whenever the copy did not finish, whether through a stop
 * or an exception.
 */
package com.ixrotor.AlfarizkiDev;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches an http(s) URL into a file with HttpURLConnection, telling a {@link ProgressCallback} the
 * total size and then the bytes received after every chunk. A download that fails or is stopped
 * leaves no file behind.
 */
public final class Downloader {
	public interface ProgressCallback {
		/** Told the size the server announces (-1 when it announces none) before the first byte. */
		void setTotalBytes(long totalBytes);

		/** The number of bytes between two progress reports. */
		int getChunkSize();

		/** Told the bytes received so far after each chunk and at the end; true stops the download. */
		boolean onProgress(long downloadedBytes);
	}

	private Downloader() {
	}

	/**
	 * Downloads fromUri into toFile, sending acceptHeader (when not null) as the Accept header.
	 * @throws IOException for an answer other than 2xx, a content type listed in
	 * unacceptableMimeTypes, or a failure of the connection or the file
	 */
	public static void download(String fromUri, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		URLConnection urlConnection = new URL(fromUri).openConnection();
		// Any other kind of connection, such as one for a file: URL, is refused before anything is
		// read.
		if (!(urlConnection instanceof HttpURLConnection))
			throw new IOException("Not an http URL: " + fromUri);
		HttpURLConnection connection = (HttpURLConnection) urlConnection;
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 is refused, redirect answers that reach this point
			// included.
			if (code < 200 || code > 299)
				throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Only the part before the first ';' is compared, and case is ignored. So
				// "text/html; charset=utf-8" matches an entry "TEXT/HTML".
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable))
						throw new IOException(fromUri + ": unacceptable content type " + mimeType);
				}
			}
			callback.setTotalBytes(connection.getContentLength());
			// A chunk size of 0 or less becomes 1, which reports after every read.
			int chunkSize = Math.max(1, callback.getChunkSize());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long downloaded = 0;
				// reported starts at -1 so that a download of zero bytes still gets one final
				// onProgress(0).
				long reported = -1;
				boolean stopped = false;
				int read;
				while (!stopped && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					downloaded += read;
					// A report waits until at least a chunk has arrived since the last one. With a
					// chunk size of 10000 and full 8192-byte reads, the totals reported are 16384
					// and 32768, and so on.
					if (downloaded - Math.max(reported, 0) >= chunkSize) {
						reported = downloaded;
						stopped = callback.onProgress(downloaded);
					}
				}
				// The closing report is skipped when the last loop report already covered every
				// byte.
				if (!stopped && reported != downloaded)
					stopped = callback.onProgress(downloaded);
				// A stop returns normally rather than throwing; the finally below then deletes the
				// partial file.
				complete = !stopped;
			} finally {
				in.close();
				out.close();
				if (!complete)
					toFile.delete();
			}
		} finally {
			// The connection is released even when the status check or the content-type check
			// throws.
			connection.disconnect();
		}
	}
}
