/*
 * Asks a directory service over HTTPS for the server URL that belongs to a location and
 * destination id, on a daemon thread. It applies the proxy settings, sends a GET with both values
 * as URL-encoded query parameters, and on 200 passes the first line of the body to onStepMessage
 * as "server.url". Any other response or exception goes to onError. The finally block restores the
 * proxy settings and sends a "discoverServerUrl" ActionEvent to the optional listener. Unlike the
 * ping thread, it uses the JVM's default TLS socket factory and host name checks.
 */
package com.beltavia.efiling.client.request;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import com.beltavia.config.ClientConfig;

public final class ServerDiscoveryThread extends Thread {
	private final static String DISCOVERY_URL = "https://webupdate.vendor.example/DepotDirectory/info";
	
	private final ClientConfig config;
	private final ActionListener listener;
	private final String location;
	private final String destinationId;
	private final TransferListener callback;
	
	public ServerDiscoveryThread(ClientConfig config, ActionListener listener, String location, String destinationId, TransferListener callback) {
		super("ServerDiscoveryThread");
		this.setDaemon(true);
		this.config = config;
		this.listener = listener;
		// Null becomes "" so that URLEncoder.encode below never receives null.
		this.location = location == null ? "" : location;
		this.destinationId = destinationId == null ? "" : destinationId;
		this.callback = callback;
	}
	
	public void run() {
		ProxySettings proxy = null;
		if (config.getCredentials() != null) {
			proxy = new ProxySettings(config.getCredentials()); 
		}
		try {
			if (proxy != null) {
				proxy.apply(true);
			}
			final String paramString = "?location=" + URLEncoder.encode(this.location, "UTF-8") + "&destinationId=" + URLEncoder.encode(this.destinationId, "UTF-8");
			// The system property efiling.discovery.url replaces the built-in endpoint. The query
			// string is appended as-is, so an override must not carry its own query.
			final URL url = new URL(System.getProperty("efiling.discovery.url", DISCOVERY_URL) + paramString);
			// The cast needs an https URL; an http override throws ClassCastException, which is
			// reported through onError.
			final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setConnectTimeout(config.getTimeout());
			conn.setReadTimeout(config.getTimeout());
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Length", "0");
			conn.connect();
			boolean success = (conn.getResponseCode()==HttpURLConnection.HTTP_OK);
			if (!success) {
				final String errMsg = HttpErrorReader.readErrorBody(conn);
				this.callback.onError(errMsg);
				// The early return still runs the finally block, so the proxy is restored and the
				// listener is notified.
				return;
			}
			final InputStream result = conn.getInputStream();
			InputStreamReader inp = new InputStreamReader(result, "UTF-8");
			String serverUrl;
			try (BufferedReader rdr = new BufferedReader(inp)) {
				// Only the first line is read; an empty body gives null, which is passed on
				// unchanged.
				serverUrl = rdr.readLine();
			}
			this.callback.onStepMessage("server.url", serverUrl);
		} catch (Exception e) {
			this.callback.onError(e.getMessage());
		}
		finally {
			if (proxy != null) proxy.apply(false);
			if (listener != null) {
				final ActionEvent eventFinished = new ActionEvent(this.config, ActionEvent.ACTION_PERFORMED, "discoverServerUrl");
				listener.actionPerformed(eventFinished);
			}
		}
		
	}
	

}
