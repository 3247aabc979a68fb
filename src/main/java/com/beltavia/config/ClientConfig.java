package com.beltavia.config;

import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.KeyManager;

import com.beltavia.efiling.error.ValidationException;

/**
 * 
 * Configuration data of the client APIs.
 * 
 */
public interface ClientConfig {
    
    /**
     * Modes are plain ints numbered consecutively, from 0 for MODE_A to 6 for MODE_G.
     */
    public static final int MODE_A = 0;
    
    public static final int MODE_B = 1;
    
    public static final int MODE_C = 2;
    
    public static final int MODE_D = 3;
    
    public static final int MODE_E = 4;
    
    public static final int MODE_F = 5;
    
    public static final int MODE_G = 6;

    public int getStatus();
 
    /**
     * Gets verbose log mode.
     * @return Verbose flag.
     */
    public Boolean isVerbose();

    /**
     * Sets the server URL as a string.
     * @param serverUrl Server URL in string representation.
     * @throws ValidationException
     * @throws MalformedURLException
     */
    public void setServerUrl(String serverUrl) throws ValidationException ,MalformedURLException;
    
    /**
     * Gets the server URL.
     * @return URL object.
     */
    public URL getServerUrl();


    /** 
     * Gets an authorization code from the configuration.
     * @return String with authorization code.
     */
    public String getAccessCode();


    /**
     * Registers a listener for activity events.
     * @param listener ActionListener to register.
     */
     public boolean addListener(ActionListener listener);


     /**
     * Adds an event logging implementation.
     * @param logger Logging implementation.
     */
     public boolean addLogger(EventLog logger);


    /**
     * @param credentials Credentials for connections.
     */
    public void setCredentials(Credentials credentials);

    /**
     * The validators treat a null result as no proxy and skip proxy setup. Otherwise they build
     * ProxySettings from it, apply it before connecting and undo it afterwards.
     */
    public Credentials getCredentials();



    /**
     * Registers a listener for activity events together with login data.
     * @param listener ActionListener to register.
     */
    public boolean addListenerWithAuth(ActionListener listener , String login, String password);
    
    /**
     * Sets the client key manager to be used for secure connections.
     * @param key Key manager providing the client certificate.
     */
    public void setKeyManager(KeyManager key);


    /**
     * Null means no client certificate. The validators then pass a null key manager array to
     * SSLContext.init.
     */
    public KeyManager getKeyManager();
    
    /**
     * Gets custom HTTP headers for server requests.
     * @return Mapping of header fields and values.
     */
    public Map<String, String> getHeaders();


    public String getUserAgent();

    public String getProxy();

    /**
     * Gets the trust level that defines how strictly the TLS certificate chain shall be validated.
     */
    public TrustLevel getTrustLevel();


    /**
     * Sets the trust level that defines how strictly the TLS certificate chain shall be validated.
     * @param trustLevel TrustLevel.standard, TrustLevel.known or TrustLevel.all (for insecure client connections).
     */
    public void setTrustLevel(TrustLevel trustLevel);

    /**
     * Gets the timeout in milliseconds used for connecting to the server and reading its answer.
     * @return Timeout in milliseconds.
     */
    public int getTimeout() ;

    
    /**
     * The validators use this value as both the connect and the read timeout. 0 means no limit,
     * and a negative value makes HttpURLConnection throw.
     */
    public void setTimeout(int timeout);

    

    /**
     * Registers a notifier for activity events.
     * @param handler Notifier to register.
     */
    public boolean addHandler(Notifier handler);

}
