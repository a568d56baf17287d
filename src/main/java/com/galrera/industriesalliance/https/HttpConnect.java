/*
 * Sends GET or form POST requests with fixed timeouts and turns the reply text into a JSONArray.
 * Both public request methods go through request, which opens the connection, writes any body,
 * reads the whole reply as UTF-8 and disconnects. getImage reuses open and read but throws on
 * failure instead of returning null.
 */
package com.galrera.industriesalliance.https;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 访问服务器接口: every reply is a JSON array, [status, message, ...]. A failed request or a reply
 * that is not a JSON array gives null.
 */
public class HttpConnect {

	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 15000;

	public JSONArray getResponseJSONArrayByGet(String url) {
		return toJSONArray(request(url, null));
	}

	/**
	 * Posts params as a form in the given encoding; a null value is sent empty.
	 */
	public JSONArray getResponseJSONArrayByPost(String url, Map<String, String> params, String encoding) {
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				// Keys and values are URL-encoded and joined in map iteration order. Example:
				// pageNo=1 and businessAreaKey="a b" become pageNo=1&businessAreaKey=a+b.
				form.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
						.append(URLEncoder.encode(value, encoding));
			}
			return toJSONArray(request(url, form.toString().getBytes(encoding)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 下载图片
	 */
	public static Bitmap getImage(String url) throws IOException {
		byte[] data = read(open(url));
		// decodeByteArray returns null when the bytes are not an image.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * GET when body is null, else a form POST; returns the reply text, or null on failure.
	 */
	static String request(String url, byte[] body) {
		try {
			HttpURLConnection conn = open(url);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// The reply is always decoded as UTF-8, whatever encoding the request used.
			return new String(read(conn), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static byte[] read(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		conn.disconnect();
		return bytes.toByteArray();
	}

	private static JSONArray toJSONArray(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Surrounding whitespace is trimmed before parsing.
			return new JSONArray(text.trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
