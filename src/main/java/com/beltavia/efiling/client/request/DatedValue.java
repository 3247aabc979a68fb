/*
 * Immutable pairing of an optional string value with the date it belongs to.
 */
package com.beltavia.efiling.client.request;

import java.util.Date;

/**
 * Helper class for date based string values.
 */
final class DatedValue {

    private final String value;
    private final Date date;

    public DatedValue(String value, Date date) {
        this.value = value;
        this.date = date;
    }

    /**
     * A null value counts as absent, while an empty string still counts as present.
     */
    public boolean hasValue() {
        return value != null;
    }

    public String getValue() {
        return value;
    }

    public Date getDate() {
        return date;
    }
}
