package com.mivorio.dev640835.app634405;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Plain HTTP downloads. */
final class HttpDownloads {
	private HttpDownloads() { }

	/** Hears a download's progress; onProgress returns true to stop it. */
	interface DownloadListener2 {
		boolean onProgress(long bytes);

		void addBytes(long bytes);
	}

	/** Opens a GET request; an answer other than 2xx throws. */
	static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		int code = connection.getResponseCode();
		if ((code < 200) || (code > 299)) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " for " + uri);
		}
		return connection;
	}

	/** True when the answer's content type starts with one of the types. */
	static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType != null) {
			for (String type : types) {
				if (contentType.startsWith(type))
					return true;
			}
		}
		return false;
	}

	/** Everything the stream holds, to its end. */
	static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer))
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Where a file is written until its download is complete. */
	static File tempFile(File file) {
		return new File(file.getPath() + ".part");
	}

	/** Writes the answer to the file; a download the listener stops leaves no file. */
	static void download(HttpURLConnection connection, File toFile, DownloadListener2 listener) throws IOException {
		File temp = tempFile(toFile);
		toFile.getParentFile().mkdirs();
		boolean stopped = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); (n != -1) && !stopped; n = in.read(buffer)) {
				out.write(buffer, 0, n);
				listener.addBytes(n);
				stopped = listener.onProgress(n);
			}
		} finally {
			connection.disconnect();
		}
		if (stopped)
			temp.delete();
		else if (!temp.renameTo(toFile))
			throw new IOException("Cannot write " + toFile);
	}
}
