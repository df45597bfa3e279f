package com.pathomation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the slide server's client SDK (its Core class), which no registry serves: log-in and
 * ping, on the paths of the stand-in server standin.SlideServer.
 */
public class Core {

	// The server each session was opened on.
	private static final Map<String, String> servers = new ConcurrentHashMap<>();

	/**
	 * Logs in with {server, user, password} and returns the session id, or null when refused.
	 */
	public static String connect(String[] args) {
		String server = args[0].endsWith("/") ? args[0] : args[0] + "/";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(server + "core/login?username=" + PMA.pmaQ(args[1]) + "&password=" + PMA.pmaQ(args[2])).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String sessionId = PMA.getJSONAsStringBuffer(conn).toString().trim();
			servers.put(sessionId, server);
			return sessionId;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Whether the session's server is alive and still knows the session.
	 */
	public static boolean ping(String sessionId) {
		String server = sessionId == null ? null : servers.get(sessionId);
		if (server == null) {
			return false;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(server + "core/ping?sessionID=" + PMA.pmaQ(sessionId)).openConnection();
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			return false;
		}
	}
}
