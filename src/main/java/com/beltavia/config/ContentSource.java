package com.beltavia.config;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface to a stored data object which provides a stream accessor to read the data from the source when needed.
 */
public interface ContentSource {

    /**
     * Provides access to the source, so that it can be processed.
     * @return InputStream providing the data source.
     * @throws IOException I/O error reading the source.
     */
    public InputStream openStream() throws IOException;



    /**
     * Gets the size of the content underlying the stream.
     * @return Length of the source.
     * @throws IOException
     */
    public int getLength() throws IOException;

}
