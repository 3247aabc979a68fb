/*
 * Turns a failed HTTP response into readable text. A 200 gives "", and a missing error stream
 * gives "HTTP Error <code>". Otherwise it returns the error body, decoded with the charset named
 * in Content-Type (UTF-8 if none is named), with each line ending in "\n". Any Throwable yields
 * its message instead, which may be null.
 */
package com.beltavia.efiling.client.request;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public final class HttpErrorReader {
	private HttpErrorReader() {
		// Throwing here blocks instantiation even through reflection.
		throw new RuntimeException("Attempt to instantiate static class");
	}
	
	public static String readErrorBody(HttpURLConnection urlConn) {
		try {
			final int responseCode = urlConn.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) return "";
			final InputStream errorStream = urlConn.getErrorStream();
			if (errorStream == null) {
				// this is better than an empty text: it gives the response code
				return "HTTP Error "+responseCode; 
			}
			// the charset of the content type
			String encoding = urlConn.getContentType();
			if (encoding == null || !encoding.matches("(?i).*;\\s*charset=.*")) {
				// default to UTF-8
				encoding = "UTF-8";
			} else {
				// For example, 'text/html; charset="ISO-8859-1"; x' yields ISO-8859-1.
				encoding = encoding.replaceFirst("(?i).*;\\s*charset=\"?([^\";\\s]*).*", "$1");
			}
			InputStreamReader inp = null;
			try {
				inp = new InputStreamReader(errorStream, encoding);
			}
			catch (UnsupportedEncodingException e) {
				// Fall back to the platform default encoding
				inp = new InputStreamReader(errorStream);
			}
			final StringBuffer sb = new StringBuffer();
			// try-with-resources closes the reader and with it the error stream.
			try (BufferedReader rdr = new BufferedReader(inp)) {
				String line = rdr.readLine();
				while (line != null) {
					sb.append(line);
					sb.append("\n");
					line = rdr.readLine();
				}
			}
			return sb.toString();
		}
		catch (Throwable ex) {
			return ex.getMessage();
		}
	}
}
