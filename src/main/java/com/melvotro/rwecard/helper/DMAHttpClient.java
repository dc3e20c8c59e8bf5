package com.melvotro.rwecard.helper;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP client of the card server calls, with httpclient's default connection setup.
 */
public class DMAHttpClient extends DefaultHttpClient {

	public DMAHttpClient(Context context) {
		super();
	}
}
