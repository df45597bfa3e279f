package com.pathomation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the slide server's client SDK (its PMA helpers), which no registry serves.
 */
public class PMA {

	/**
	 * Reads the response body, or the error body on an error status.
	 */
	public static StringBuffer getJSONAsStringBuffer(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		StringBuffer response = new StringBuffer();
		if (in != null) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
			}
		}
		return response;
	}

	/**
	 * Quotes a value for a query string.
	 */
	public static String pmaQ(String arg) {
		return arg == null ? "" : URLEncoder.encode(arg, StandardCharsets.UTF_8);
	}

	public static boolean isJSONObject(String value) {
		try {
			new JSONObject(value);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	public static JSONObject getJSONObjectResponse(String value) {
		return new JSONObject(value);
	}
}
