/*
 * Builds a multipart/form-data POST for Volley: getBody writes one part per text parameter, then
 * one per file, then the closing boundary, all split by the boundary that getBodyContentType
 * announces. The body is built in memory each time Volley asks for it, with whole files read in.
 * Reply bytes are decoded with the charset from the response headers, or UTF-8 if none is given,
 * and passed to the listener.
 */
package com.solravik.newpms.util;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Volley multipart POST: the text parameters, then the files under one field name. Sent once (an
 * upload is not repeated on a timeout); the answer is the body as text.
 */
public class FileUploadRequest extends Request<String> {

	private final Response.Listener<String> listener;
	private final String fileField;
	private final List<File> files;
	private final Map<String, String> params;
	/**
	 * Shared by the content type header and every part, so both read this one field; it carries
	 * the creation time in milliseconds.
	 */
	private final String boundary = "----pms" + System.currentTimeMillis();

	public FileUploadRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
			String fileField, List<File> files, Map<String, String> params) {
		super(Method.POST, url, errorListener);
		this.listener = listener;
		this.fileField = fileField;
		this.files = files;
		this.params = params;
		setShouldCache(false);
		// 30-second timeout, zero retries, backoff multiplier 1.
		setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				part(out, "name=\"" + e.getKey() + "\"\r\n", e.getValue().getBytes("utf-8"));
			}
			for (File f : files) {
				// Reads the whole file into a byte array of its length.
				byte[] data = new byte[(int) f.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				part(out, "name=\"" + fileField + "\"; filename=\"" + f.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n", data);
			}
			out.write(("--" + boundary + "--\r\n").getBytes("utf-8"));
		} catch (IOException e) {
			// getBody may only throw AuthFailureError, so read failures leave as an unchecked
			// RuntimeException.
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	/**
	 * Each part is "--boundary", the Content-Disposition line with the given header text, a blank
	 * line, the data, then CRLF.
	 */
	private void part(ByteArrayOutputStream out, String head, byte[] data) throws IOException {
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + head + "\r\n").getBytes("utf-8"));
		out.write(data);
		out.write("\r\n".getBytes("utf-8"));
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String text = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8")));
		return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
