/*
 * Checks that CertificateTrustManager at level all accepts a self-signed chain that a checking
 * level refuses. Also checks that ProxySettings.apply(true) sets the proxy properties and
 * proxy-only credentials, and that apply(false) restores the properties and removes the
 * credentials.
 */
package com.beltavia.efiling.client.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import com.beltavia.config.TrustLevel;
import com.beltavia.g.attachment.EfilingFactory;
import com.beltavia.stub.StandInHub;

/** Job 9: the trust levels and the proxy settings. */
class ConnectionSettingsTest {

	@Test
	void trustLevelAllAcceptsASelfSignedChainThatStandardRefuses() throws Exception {
		// A self-signed certificate for CN=unknown.example, which the JVM's trust store does not
		// hold.
		X509Certificate[] chain = { (X509Certificate) StandInHub
				.createKeyStore(new File("target/test-self-signed.p12"), "CN=unknown.example").getCertificate("key") };
		// parseLevel takes "ALL" in upper case, and that level must return without throwing.
		new CertificateTrustManager(TrustLevel.parseLevel("ALL")).checkServerTrusted(chain, "RSA");
		// "default" must parse to a level that checks the chain, since this same chain then has to
		// be refused.
		CertificateTrustManager standard = new CertificateTrustManager(TrustLevel.parseLevel("default"));
		assertThrows(CertificateException.class, () -> standard.checkServerTrusted(chain, "RSA"));
	}

	@Test
	void proxyCredentialsAreAppliedToTheSystemAndRestored() throws Exception {
		// One property is set and the other cleared beforehand, so restoring can be checked for
		// both a set value and a missing one.
		System.setProperty("https.proxyHost", "before.invalid");
		System.clearProperty("http.proxyHost");
		ProxySettings proxy = new ProxySettings(
				EfilingFactory.createDocumentInfo("proxy.invalid", 3128, "filer", "secret"));
		// Sets host and port for both http and https and installs the proxy user and password.
		proxy.apply(true);
		try {
			assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
			assertEquals("3128", System.getProperty("https.proxyPort"));
			PasswordAuthentication auth = Authenticator.requestPasswordAuthentication("proxy.invalid",
					InetAddress.getLoopbackAddress(), 3128, "https", "proxy", "basic", null, RequestorType.PROXY);
			assertEquals("filer", auth.getUserName());
			assertArrayEquals("secret".toCharArray(), auth.getPassword());
			// an origin server that asks gets no proxy credentials
			assertNull(Authenticator.requestPasswordAuthentication("server.invalid", InetAddress.getLoopbackAddress(),
					443, "https", "server", "basic", null, RequestorType.SERVER));
		} finally {
			// Inside finally, so a failed assertion still restores the settings for later tests.
			proxy.apply(false);
		}
		assertEquals("before.invalid", System.getProperty("https.proxyHost"));
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(Authenticator.requestPasswordAuthentication("proxy.invalid", InetAddress.getLoopbackAddress(),
				3128, "https", "proxy", "basic", null, RequestorType.PROXY));
		// Removes the property set at the start of this test.
		System.clearProperty("https.proxyHost");
	}
}
