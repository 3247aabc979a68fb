package com.beltavia.config;

import java.util.Locale;

import org.jdom2.Document;

import com.beltavia.efiling.error.EfilingException;

/**
 * Result holder whose stored records change through addItem and removeItem. Its payload is set
 * from text or from a JDOM Document.
 */
public interface ValidationService {

    /**
     * Gets the attached output payload and result set.
     * @return Data source of the result.
     */
    public FileResource getSource();

    /**
     * Returns the stored records of this result.
     */
    public StoredRecord[] getItems();

    /**
     * Adds a new record to this result.
     */
    public void addItem(StoredRecord record) throws EfilingException;

    /**
     * Removes a record from this result.
     */
    public boolean removeItem(StoredRecord record);

    /**
     * Formats this output payload and returns the result contained in a string.
     * @param name name of a text entity to format
     * @param wrap line wrapping format to apply
     * @param locale locale to apply for formatting
     */
    public String format(String name, String wrap, Locale locale)
            throws EfilingException;

    /**
     * Page size comes before start. Both are int, so swapped arguments still compile.
     */
    public void setRange(int pageSize, int start);

    /**
     * Sets the attached output payload and result set.
     * @param compressedResult Result as text.
     * @throws EfilingException
     */
    public void setSource(String compressedResult) throws EfilingException;

    public void setDocument(Document document) throws EfilingException;
    
    public void write(ContentSource target) throws EfilingException;

    public String getText() throws EfilingException;

    public boolean isReady();
}
