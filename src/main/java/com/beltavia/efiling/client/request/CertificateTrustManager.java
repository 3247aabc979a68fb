package com.beltavia.efiling.client.request;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.beltavia.config.TrustLevel;

/**
 * Checks the server's certificate chain as strictly as the {@link TrustLevel} asks:
 * <ul>
 * <li><code>standard</code>: as the JVM's default trust manager does, against its default trust
 * store or the one <code>javax.net.ssl.trustStore</code> names;</li>
 * <li><code>known</code>: a server whose own certificate that trust store holds is accepted,
 * any other chain is checked as for <code>standard</code>;</li>
 * <li><code>all</code>: any chain is accepted (insecure).</li>
 * </ul>
 */
public class CertificateTrustManager implements X509TrustManager {
	private final TrustLevel level;
	private final X509TrustManager standard;

	public CertificateTrustManager(TrustLevel level) throws GeneralSecurityException {
		super();
		this.level = level;
		// Initialising with a null KeyStore makes the factory use the JVM's default trust store,
		// or the one javax.net.ssl.trustStore names.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		X509TrustManager found = null;
		// The first X509TrustManager is used. If there is none, construction fails.
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				found = (X509TrustManager) tm;
				break;
			}
		}
		if (found == null) {
			throw new GeneralSecurityException("No X509 trust manager available");
		}
		this.standard = found;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Only the all level skips the client check; known checks client chains the same way
		// standard does.
		if (level != TrustLevel.all) {
			standard.checkClientTrusted(chain, authType);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (level == TrustLevel.all) {
			return;
		}
		// Under known, the server's own certificate (chain[0]) must equal one of the trusted
		// certificates. A null or empty chain goes on to the standard check.
		if (level == TrustLevel.known && chain != null && chain.length > 0
				&& Arrays.asList(standard.getAcceptedIssuers()).contains(chain[0])) {
			return;
		}
		standard.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// The same accepted issuers are returned at every level.
		return standard.getAcceptedIssuers();
	}
}
