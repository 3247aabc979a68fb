package com.beltavia.config;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstraction of a stored data source, such as a file.
 *
 */
public interface FileResource extends StreamSource{
    
    /**
     * Gets the name of the file content source.
     * @return Name of the source.
     */
    public String getFileName();

    /**
     * Gets the content type of the stream data.
     * @return Type of the content.
     */
    public String getType();
    
    
    /**
     * Gets the size of the content underlying the stream.
     * @return Length of the source.
     */
    public int getSize();
    
    /**
     * @return Short description of the attached document.
     */
    public String getLabel();
    
    /**
     * Provides access to the file content, so that it can be processed.
     * @return InputStream providing the data source.
     * @throws IOException I/O error reading the source.
     */
    public InputStream openFileStream() throws IOException;
    
    /**
     * Gets the size of the content underlying the stream.
     * @return Length of the source.
     * @throws IOException
     */
    public int getLength() throws IOException;
    
    
}
