package com.beltavia.config;

/**
 * Connection credentials provided by the configuration.
 */
public interface Credentials {

    public String getStatus();

    public int getPort();

    /**
     * Gets an authorization code from the configuration.
     * @return String with authorization code.
     */
    public String getAccessCode();

    /**
     * A char array, unlike a String, can be overwritten once the password is no longer needed.
     */
    public char[] getPassword();

    /**
     * @return True if a secure connection is to be used.
     */
    public boolean isSecure();

    /**
     * @return Boolean flag to activate this object.
     */
    public boolean isEnabled();
}
