package com.beltavia.config;

/**
 * Interface to a stored data object, providing access to a data stream with
 * an additional enabled/disabled state.
 *
 */
public interface ConditionalStream extends ContentSource{
    
    /**
     * Gets the enabled state of the element associated with the stream source.
     * @return False if the element is disabled.
     */
    public boolean isEnabled();

    
}
