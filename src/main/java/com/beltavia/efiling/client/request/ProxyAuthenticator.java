package com.beltavia.efiling.client.request;

import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.AccessController;
import java.security.PrivilegedAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.beltavia.config.Credentials;

/**
 * This ProxyAuthenticator can be used to set {@link java.net.Authenticator}
 * for the whole runtime with the user name and password of the given Credentials,
 * which it gives to the proxy alone.
 * 
 *
 */
final class ProxyAuthenticator extends Authenticator {
    private static final Logger	LOG	= LoggerFactory.getLogger(ProxyAuthenticator.class);
    private final String				username;
    private final char[]				password;

    /**
     * The password array is copied, so later changes to the credentials' array do not reach this
     * object. A null password becomes an empty array.
     */
    public ProxyAuthenticator(Credentials credentials) {
        super();
        this.username = credentials.getAccessCode();
        if (null != credentials.getPassword()) this.password = credentials.getPassword().clone();
        else this.password = new char[0];
    }

    /* (non-Javadoc)
     * @see java.net.Authenticator#getPasswordAuthentication()
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The credentials are the proxy's: an origin server that asks gets none.
        if (getRequestorType() != RequestorType.PROXY) return null;
        return new PasswordAuthentication(this.username, this.password);
    }

    /**
     * @return the currently installed default Authenticator, or null if none is
     *         installed or it cannot be read.
     */
    public static Authenticator getInstalledAuthenticator() {
        // Reads the JVM's default Authenticator from a private static field. Any reflection
        // failure comes back as a Throwable and ends as null, so callers cannot tell a failure
        // from "none installed".
        final Object result = AccessController.doPrivileged(new InstalledAuthenticatorReader());

        if (result instanceof Throwable) {
            ProxyAuthenticator.LOG.warn("Failed to get Authentificator", (Throwable) result);
            return null;
        }

        if (result instanceof Authenticator) {
            return (Authenticator) result;
        }

        return null;
    }

    /**
     * Returns the failure instead of throwing it, so doPrivileged never propagates it.
     */
    private static class InstalledAuthenticatorReader implements PrivilegedAction<Object> {

        public Object run() {
            final Class<?> authenticatorClass = Authenticator.class;
            try {
                final Field theAuthenticatorField = authenticatorClass.getDeclaredField("theAuthenticator");
                theAuthenticatorField.setAccessible(true);
                return theAuthenticatorField.get(null);
            } catch (final Throwable theException) {
                return theException;
            }
        }
    }

}
