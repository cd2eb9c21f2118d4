/*
 * Fetches a URL's body as UTF-8 text using a client and request owned by the caller, so one
 * HttpGet can be reused for several addresses.
 */
package com.torlatra.weather3d.utils;

import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class DownloadUtils {

	/**
	 * Requests url through the given request. Any status other than 200 throws; a reply without a
	 * body gives null.
	 */
	public static String downloadContent(AndroidHttpClient client, HttpGet request, String url) throws ParseException, IOException {
		// Replaces whatever URI the request kept from an earlier call.
		request.setURI(URI.create(url));
		final HttpResponse response = client.execute(request);
		final int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpStatus.SC_OK) {
			// This is an unchecked RuntimeException, not an IOException, so callers that catch
			// only IOException let HTTP errors through.
			throw new RuntimeException("Error " + statusCode + ", can't load data from " + url);
		}
		final HttpEntity entity = response.getEntity();
		return entity != null ? EntityUtils.toString(entity, HTTP.UTF_8) : null;
	}
}
