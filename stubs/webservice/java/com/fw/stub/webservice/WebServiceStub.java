// Test helper for the web-service stand-in: starts WebServiceServer once per JVM and points the app
// at it through the system property gps.service.url.
package com.fw.stub.webservice;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.FutureTask;

/**
 * Robolectric loads test classes anew in each sandbox, so the running server is found through the
 * system property (and a check that its port answers), and the controls below reach it over HTTP.
 */
public final class WebServiceStub {

	public static final String PROPERTY = "gps.service.url";

	private WebServiceStub() {
	}

	/** Returns the service address, starting the stand-in if none answers yet. */
	public static synchronized String startOnce() throws IOException {
		String url = System.getProperty(PROPERTY);
		if (url != null && answers(url))
			return url;
		// started from a daemon thread, the server's threads are daemons too and end with the tests
		FutureTask<String> start = new FutureTask<String>(() -> new WebServiceServer().start());
		Thread thread = new Thread(start, "webservice-stub-start");
		thread.setDaemon(true);
		thread.start();
		try {
			url = start.get();
		} catch (Exception e) {
			throw new IOException("web service stand-in did not start", e);
		}
		System.setProperty(PROPERTY, url);
		return url;
	}

	/** Puts the stand-in's store back to its data file. */
	public static void reset() throws IOException {
		control("reset");
	}

	/** Ends every session, so the next call with the stored key2018 gets state 3001. */
	public static void endSessions() throws IOException {
		control("endSessions");
	}

	/** Sets the app version that Login3 offers, until the next reset. */
	public static void setAppVersion(String version) throws IOException {
		control("appVersion/" + version);
	}

	/** The last command sent with SendCommandByAPP, as JSON text ("" if none). */
	public static String lastCommand() throws IOException {
		return control("lastCommand");
	}

	/** Adds a new warning ("warnings") or voice message ("chat") from the device to the store. */
	public static void add(String table, int device) throws IOException {
		control("add/" + table + "/" + device);
	}

	private static String control(String op) throws IOException {
		String url = startOnce();
		HttpURLConnection conn = (HttpURLConnection) new URL(
				url.substring(0, url.length() - WebServiceServer.SERVICE_PATH.length()) + "/stub/" + op).openConnection();
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static boolean answers(String url) {
		URL u;
		try {
			u = new URL(url);
		} catch (IOException e) {
			return false;
		}
		try {
			new Socket(u.getHost(), u.getPort()).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
