package com.beltavia.config;

import java.sql.Timestamp;

/**
 * A stored record that belongs to a parent node.
 */
public interface StoredRecord extends StreamSource {

    /**
     * Gets the code of this record.
     * @return Code as text.
     */
    public String getCode();

    /**
     * Counter carried by the record in addition to the content it inherits from StreamSource.
     */
    public int getCount();

    /**
     * Takes any int, because the interface sets no lower bound.
     */
    public void setCount(int counter);

    /**
     * Gets the parent node to which this record belongs.
     * @return Node object.
     */
    public Node getParent();

    /**
     * Designates this record as belonging to another node.
     * @param n Parent node.
     */
    public void setParent(Node n);

    /**
     * Returns the title of the record.
     * @return A string containing the title.
     */
    public String getTitle();

    /**
     * Sets the title of the record.
     * @param title Title as text.
     */
    public void setTitle(String title);

    /**
     * Gets the validity date of the stored record.
     * @return Timestamp with the validity date.
     */
    public Timestamp getExpiry();

    /**
     * Sets the validity date of the stored record.
     * @param expiry Timestamp with the validity date.
     */
    public void setExpiry(Timestamp expiry);

    /**
     * Gets the optional record flags.
     * @return Flags as integer value.
     */
    public int getFlags();

    /**
     * Sets the optional flags for the stored record.
     * @param flags Flags as integer value.
     */
    public void setFlags(int flags);
}
