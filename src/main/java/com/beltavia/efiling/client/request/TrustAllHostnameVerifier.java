package com.beltavia.efiling.client.request;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Ignores the host name of the to be verified remote
 * host. This class is used when the TrustLevel is <i>trust all</i>.
 * 
 */
public final class TrustAllHostnameVerifier implements HostnameVerifier {
	/* (non-Javadoc)
	 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
	 */
	public boolean verify(String hostname, SSLSession session) {
		// ConnectionTestThread installs this when the trust level is TrustLevel.all.
		return true;
	}

}
