package com.beltavia.efiling.client.request;

import java.net.Authenticator;
import java.util.Properties;

import com.beltavia.config.Credentials;

/**
 * Sets the JVM-wide proxy properties and the default Authenticator between apply(true) and
 * apply(false). apply(false) brings back the values seen at apply(true), so instances that overlap
 * must be released in reverse order of applying.
 */
public final class ProxySettings {
	private Credentials settings;
	private boolean applied;
	
	// Saved system properties. 
	private Authenticator savedAuthenticator;
	private String savedHttpProxyHost;
	private String savedHttpProxyPort;
	private String savedHttpNonProxyHosts;
	private String savedHttpsProxyHost;
	private String savedHttpsProxyPort;
	private String savedHttpsNonProxyHosts;
	
	public ProxySettings(Credentials c) {
		this.settings = c;
		this.applied = false;
	}
	
	/**
	 * Updates the proxy settings to reflect the new active proxy settings
	 * provided. If the settings are already applied to the system properties
	 * this will apply the new proxy settings immediately.
	 * 
	 * @param settings the new proxy settings to use
	 */
	public synchronized void updateConfig(Credentials settings) {
		// Lock this instance, better do not run concurrently with apply()
		if (this.applied) {
			// Restoring first means the values saved by the following apply(true) are the system's
			// own values, not this instance's.
			this.apply(false);
			this.settings = settings;
			this.apply(true);
		}
		else {
			this.settings = settings;
		}
	}
	
	public synchronized void apply(boolean applyProxy) {
		if (applyProxy) {
			// Save the system settings first and then apply the proxy settings.
			if (this.applied) return; // Nothing to do.
			// Saving has to happen before applyProxy overwrites the properties.
			this.saveSystemProxy();
			this.applyProxy();
			this.applied = true;
			return;
		}
		else {
			if (!this.applied) return; // Not in proxy mode
			this.restoreSystemProxy();
			this.applied = false;
		}
	}
	
	private void saveSystemProxy() {
		this.savedHttpProxyHost = System.getProperty("http.proxyHost");
		this.savedHttpProxyPort = System.getProperty("http.proxyPort");
		this.savedHttpNonProxyHosts = System.getProperty("http.nonProxyHosts");
		this.savedAuthenticator = ProxyAuthenticator.getInstalledAuthenticator();
		this.savedHttpsProxyHost = System.getProperty("https.proxyHost");
		this.savedHttpsProxyPort = System.getProperty("https.proxyPort");
		this.savedHttpsNonProxyHosts = System.getProperty("https.nonProxyHosts");
	}
	
	private void restoreSystemProxy() {
		final Properties props = System.getProperties();
		// A null saved value means the property was absent, so it is removed rather than set.
		if (this.savedHttpProxyHost != null) props.put("http.proxyHost",this.savedHttpProxyHost);
		else props.remove("http.proxyHost");
		if (this.savedHttpProxyPort != null) props.put("http.proxyPort",this.savedHttpProxyPort);
		else props.remove("http.proxyPort");
		if (this.savedHttpNonProxyHosts != null) props.put("http.nonProxyHosts", this.savedHttpNonProxyHosts);
		else props.remove("http.nonProxyHosts");
		if (this.savedHttpsProxyHost != null) props.put("https.proxyHost", this.savedHttpsProxyHost);
		else props.remove("https.proxyHost");
		if (this.savedHttpsProxyPort != null) props.put("https.proxyPort", this.savedHttpsProxyPort);
		else props.remove("https.proxyPort");
		if (this.savedHttpsNonProxyHosts != null) props.put("https.nonProxyHosts", this.savedHttpsNonProxyHosts);
		else props.remove("https.nonProxyHosts");
		// Restore the previously installed Authenticator.
		Authenticator.setDefault(this.savedAuthenticator);
	}
	
	private void applyProxy() {
		// Set the java system properties:
		final Properties props = System.getProperties();
		if (this.settings.isEnabled()) {
			// getStatus supplies the proxy host. HTTP and HTTPS use the same host and port, and
			// clearing nonProxyHosts sends every host through the proxy.
			props.put("http.proxyHost", this.settings.getStatus());
			props.put("http.proxyPort",Integer.toString(this.settings.getPort()));
			props.remove("http.nonProxyHosts");
			props.put("https.proxyHost", this.settings.getStatus());
			props.put("https.proxyPort",Integer.toString(this.settings.getPort()));
			props.remove("https.nonProxyHosts");
		}
		else {
			// When disabled, proxy properties the JVM already had are removed too, so connections
			// go direct until apply(false).
			props.remove("http.proxyHost");
			props.remove("http.proxyPort");
			props.remove("http.nonProxyHosts");
			props.remove("https.proxyHost");
			props.remove("https.proxyPort");
			props.remove("https.nonProxyHosts");
		}
		// The authenticator is global:
		if (this.settings.isSecure()) {
			// When not secure, any previously installed Authenticator is cleared until
			// restoreSystemProxy.
			Authenticator.setDefault(new ProxyAuthenticator(this.settings));
		}
		else {
			Authenticator.setDefault(null);
		}

	}

}
