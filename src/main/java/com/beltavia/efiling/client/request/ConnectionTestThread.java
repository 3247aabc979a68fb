/*
 * Runs one connection check on its own thread. It optionally switches on the JVM-wide proxy
 * settings, then POSTs an empty body to the configured server URL plus "/ping" over a TLS context
 * built from the configured key manager and trust level. The outcome goes to the TransferListener
 * as a CONNECTION_TEST step result, and a failure text goes to onError. The finally block restores
 * the proxy settings and then sends an ActionEvent to the optional listener, so completion is
 * signalled on success, on failure and on exception.
 */
package com.beltavia.efiling.client.request;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.beltavia.config.ClientConfig;
import com.beltavia.config.TrustLevel;

/**
 * This thread makes a POST request to the URL
 * &lt;eFilingServerUrl&gt;/ping
 * 
 * <p>
 * The result is reported to the {@link TransferListener}. If
 * the request fails, the response body of the HTTP response
 * or the message of the exception thrown is reported as error.
 */
public class ConnectionTestThread extends Thread {
	private static final Logger LOG = LoggerFactory.getLogger(ConnectionTestThread.class);
	
	private final ClientConfig config;
	private final ActionListener listener;
	private final TransferListener callback;
	
	public ConnectionTestThread(ClientConfig config, ActionListener listener, TransferListener callback) {
		super("ConnectionTestThread");
		// A daemon thread lets the JVM exit while this thread is still waiting on the network.
		this.setDaemon(true);
		this.config = config;
		this.listener = listener;
		this.callback = callback;
	}
	
	public void run() {
		boolean success = false;
		ProxySettings proxy = null;
		if (config.getCredentials() != null) {
			proxy = new ProxySettings(config.getCredentials()); 
		}
		try {
			if (proxy != null) {
				// Proxy hosts and the default Authenticator are process-wide, so they are applied
				// before the connection opens and undone in the finally block.
				proxy.apply(true);
			}
			if (this.config.getServerUrl() == null) throw new Exception("Server URL is null");
			final URL url = new URL(stripTrailingSlash(this.config.getServerUrl().toExternalForm())+"/ping");
			KeyManager[] kms = null;
			KeyManager km = this.config.getKeyManager();
			if (km != null) {
				kms = new KeyManager[] { km };
			}
			TrustManager[] trustManagers = new TrustManager[] {
				new CertificateTrustManager(this.config.getTrustLevel())
			};
			final SSLContext ctx = SSLContext.getInstance("SSL");
			ctx.init(kms, trustManagers, new SecureRandom());
			// The cast needs an https URL; with an http server URL it throws ClassCastException,
			// which the catch below reports as a failed step.
			final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setSSLSocketFactory(new TlsSocketFactory(ctx.getSocketFactory()));
			conn.setConnectTimeout(config.getTimeout());
			conn.setReadTimeout(config.getTimeout());
			if (this.config.getTrustLevel() == TrustLevel.all) {
				conn.setHostnameVerifier(new TrustAllHostnameVerifier());
			}
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Length", "0");
			conn.connect();
			// Only 200 counts as success; any other code, even another 2xx, reports false and then
			// reads the error body.
			success = (conn.getResponseCode()==HttpURLConnection.HTTP_OK);
			this.callback.onStepResult(TransferListener.CONNECTION_TEST, success);
			if (!success) {
				final String errMsg = HttpErrorReader.readErrorBody(conn);
				this.callback.onError(errMsg);
			}
			conn.disconnect();
		}
		catch (Exception e) {
			LOG.warn("Unexpected exception caught", e);
			// The exception path reports in the same order as a failed response: the step result
			// first, then the message, which may be null.
			this.callback.onStepResult(TransferListener.CONNECTION_TEST, false);
			this.callback.onError(e.getMessage());
		}
		finally {
			if (proxy != null) proxy.apply(false);
			if (listener != null) {
				// The event source is the config and the command is the CONNECTION_TEST step name,
				// so the listener can tell which check finished.
				final ActionEvent eventFinished = new ActionEvent(this.config, ActionEvent.ACTION_PERFORMED, TransferListener.CONNECTION_TEST);
				listener.actionPerformed(eventFinished);
			}
		}
	}

	/**
	 * Removes at most one trailing slash and passes null through unchanged.
	 */
	private static String stripTrailingSlash(String str) {
		if (str == null) return str;
		if (str.endsWith("/")) {
			return str.substring(0, str.length()-1);
		}
		return str;
	}
}
