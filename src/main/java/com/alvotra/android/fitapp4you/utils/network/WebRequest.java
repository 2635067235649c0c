/*
 * Builds one request from the optional parameters and token, sends it with HttpURLConnection and
 * returns the whole body as UTF-8 text. getJSONFromURL parses that text as one JSON object, so an
 * array body fails there. The connection is always disconnected, whether reading succeeds or
 * throws.
 */
package com.alvotra.android.fitapp4you.utils.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP(S) calls: a GET with the values in the query, or a POST with them as a form. A
 * security token, when given, is sent as the value "SecurityToken".
 */
public class WebRequest {

	public JSONObject getJSONFromURL(String url, boolean post, List<NameValuePair> params,
			String securityToken) throws IOException, JSONException {
		return new JSONObject(getStringFromURL(url, post, params, securityToken));
	}

	/**
	 * Returns the body of the answer; an answer of 400 or more throws an IOException.
	 */
	public String getStringFromURL(String url, boolean post, List<NameValuePair> params,
			String securityToken) throws IOException {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		if (params != null) {
			values.addAll(params);
		}
		if (securityToken != null) {
			values.add(new BasicNameValuePair("SecurityToken", securityToken));
		}
		// The values are URL-encoded once and then used either as the query or as the POST body.
		String form = URLEncodedUtils.format(values, "UTF-8");
		if (!post && form.length() > 0) {
			// An existing query is extended, so "/a?x=1" with Type=2 becomes "/a?x=1&Type=2".
			// Without a query, "?" is added.
			url += (url.contains("?") ? "&" : "?") + form;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			if (code >= 400) {
				// Error answers throw before getInputStream, so their bodies are never read or
				// returned.
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
