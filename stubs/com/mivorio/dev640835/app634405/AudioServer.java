package com.mivorio.dev640835.app634405;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web's audio server and a live stream's server, on the loopback port of the
 * audio.server setting (Playlist.server). It serves a track, an M3U playlist of it, a live stream
 * of a tone and the stream's summary page /7.html, which counts the stream's real listeners.
 */
public final class AudioServer {
	private static final int RATE = 8000;
	private static final int MAX_LISTENERS = 100;
	private static final String STATION = "Mivorio Live";

	private static HttpServer server;
	private static int listeners;
	private static int peakListeners;
	private static final Set<String> uniqueListeners = new HashSet<String>();

	private AudioServer() { }

	/** Starts the server once; where its port is taken, the server already there answers. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(Playlist.server).getPort()), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/audio/playlist.m3u", exchange ->
				send(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:30,Chime\n/audio/chime.wav\n".getBytes(StandardCharsets.UTF_8), 0));
		server.createContext("/audio/chime.wav", exchange -> send(exchange, "audio/wav", wav(30, 660), 40));
		server.createContext("/live", AudioServer::live);
		server.createContext("/7.html", exchange -> {
			String summary;
			synchronized (AudioServer.class) {
				summary = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size() + "," + (RATE * 8 / 1000) + "," + STATION;
			}
			send(exchange, "text/html", ("<html><body>" + summary + "</body></html>").getBytes(StandardCharsets.UTF_8), 0);
		});
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "AudioServer");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	/** Sends the body, pausing pauseMillis after each 4 KiB as a slow link would. */
	private static void send(HttpExchange exchange, String type, byte[] body, int pauseMillis) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if (!"GET".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int offset = 0; offset < body.length; offset += 4096) {
				out.write(body, offset, Math.min(4096, body.length - offset));
				out.flush();
				if (pauseMillis > 0)
					Thread.sleep(pauseMillis);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A minute of the live tone, in real time, to one listener. */
	private static void live(HttpExchange exchange) throws IOException {
		synchronized (AudioServer.class) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			send(exchange, "audio/wav", wav(60, 440), 4096 * 1000 / RATE);
		} finally {
			synchronized (AudioServer.class) {
				listeners--;
			}
		}
	}

	/** A sine tone as 8-bit mono WAV. */
	static byte[] wav(int seconds, int frequency) {
		int length = seconds * RATE;
		byte[] wav = new byte[44 + length];
		java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(length);
		for (int i = 0; i < length; i++)
			wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / RATE));
		return wav;
	}
}
