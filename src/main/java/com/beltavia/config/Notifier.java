package com.beltavia.config;

/**
 * Receives server text and event codes and is registered through ClientConfig.addHandler. TYPE_
 * values run from 1 to 3.
 */
public interface Notifier {

    public static final int TYPE_A = 1;
    
    public static final int TYPE_B = 2;
    
    public static final int TYPE_C = 3;

    /**
     * Notification of a server message.
     * @param response String message received from the server.
     */
    public abstract void report(String response);

    /**
     * Notification of an event code.
     * @param messageCode Event code.
     * @param text Detail message for the given event code.
     */
    public abstract void reportCode(int messageCode, String text);


}
