package com.beltavia.config;

import java.util.Date;

/**
 * Logging sink registered through ClientConfig.addLogger. It receives both event codes with their
 * time and leveled messages.
 */
public interface EventLog {

   /**
    * Levels are consecutive ints from 1 for LEVEL_A to 4 for LEVEL_D, and 0 is not one of them.
    */
   public static final int LEVEL_A = 1;
   
   public static final int LEVEL_B = 2 ;
   
   public static final int LEVEL_C =  3;
   
   public static final int LEVEL_D =  4;

    /**
     * Log an event, such as a login, logout or report request.
     * @param code Event code.
     * @param instant The time of the event.
     */
    public abstract void logEvent(String code, Date instant);

    /**
     * Log a message.
     * @param level Log level.
     * @param message The message body string.
     */
    public abstract void logMessage(int level, String message);


    public abstract void setDetail(int max);

    /**
     * Check whether a given percentage has been reached.
     * @param percent Threshold.
     */
    public abstract boolean checkThreshold(double percent);

    /**
     * @param level Log level.
     * @param message The message body string.
     * @return true if the message is loggable.
     */
    public abstract boolean isAllowed(int level, String message);

    /**
     * Log a message.
     * @param level Log level.
     * @param message The message body string.
     * @param flush Whether the message shall be committed before continuing.
     * @return true if the message was logged.
     */
    public abstract boolean tryLog(int level, String message, boolean flush);

    
    
}
