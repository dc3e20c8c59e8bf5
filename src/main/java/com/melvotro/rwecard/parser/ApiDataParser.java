package com.melvotro.rwecard.parser;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the body of a GET on the given API url. Blocking, so callers run it in an AsyncTask.
 */
public class ApiDataParser {

	private String LogName = "ApiDataParser";
	private String url;

	public ApiDataParser(String url, Context context) {
		this.url = url;
	}

	/**
	 * Returns the response body as UTF-8 text, or "" on any failure, so callers fail to parse it
	 * and keep their state.
	 */
	public String getData() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
			try (InputStream input = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = input.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			Log.e(LogName, "GET " + this.url + " failed: " + e);
			return "";
		}
	}
}
