package com.beltavia.config;

import org.slf4j.LoggerFactory;

/**
 * Certificate trust levels for server connections.
 */
public enum TrustLevel {
     standard, known, all;

    /**
     * Parses a trust level name. Unknown names are logged and mapped to {@link #standard}.
     * @param level Name of the trust level, "default" being an alias for "standard".
     * @return The trust level, or null if no name was given.
     */
    public static TrustLevel parseLevel( String level) {
        // Null stays null, unlike an unknown name, so callers can tell an unset value from an
        // invalid one.
        if (level == null)
            return null;
        // Matching ignores case, so "Known" and "ALL" parse too.
        switch (level.toLowerCase()) {
            case "standard":
            case "default":
                return standard;
            case "known":
                return known;
            case "all":
                return all;
            default:
                LoggerFactory.getLogger(TrustLevel.class).warn("Invalid value of the certificate trust level {}. Using 'standard' value.", level);
                
                return standard;
        }
    }
}
