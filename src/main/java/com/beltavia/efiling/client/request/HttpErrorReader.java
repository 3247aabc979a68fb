package com.beltavia.efiling.client.request;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public final class HttpErrorReader {
	private HttpErrorReader() {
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
			String encoding = urlConn.getContentEncoding();
			if (encoding == null) {
				// default to UTF-8
				encoding = "UTF-8";
			}
			InputStreamReader inp = null;
			try {
				inp = new InputStreamReader(errorStream, encoding);
			}
			catch (UnsupportedEncodingException e) {
				// Fall back to the platform default encoding
				inp = new InputStreamReader(errorStream);
			}
			final BufferedReader rdr = new BufferedReader(inp);
			final StringBuffer sb = new StringBuffer();
			String line = rdr.readLine();
			while (line != null) {
				sb.append(line);
				sb.append("\n");
				line = rdr.readLine();
			}
			rdr.close();
			inp.close();
			errorStream.close();
			return sb.toString();
		}
		catch (Throwable ex) {
			return ex.getMessage();
		}
	}
}
