package com.beltavia.config;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface to a persisted data object which provides read access.
 */
public interface StreamSource {
   /**
    * Mode values are single bits and can be combined with |. BINARY_MODE is 0x4.
    */
   public final static int READ_MODE = 0x00000001;
   
   public final static int WRITE_MODE = 0x00000002;
   
   /**
    * APPEND_MODE = 0x1 | 0x2 = 0x3, so a test for WRITE_MODE alone also matches it.
    */
   public final static int APPEND_MODE = READ_MODE | WRITE_MODE;
   
   public final static int BINARY_MODE = 0x00000004;

    public int read() throws IOException;

    /**
     * Provides access to the source, so that it can be processed.
     * @return InputStream providing the data source.
     */
    public InputStream openStream() throws IOException;


     /**
      * Reads the text content of this source.
      * @return String with the text content.
      * @throws IOException I/O error reading the source.
      */
     public String readText() throws IOException;

    public String readLine() throws IOException;

    /**
     * Gets the size of the content underlying the stream.
     * @return Length of the source.
     */
    public int size();

    /**
     * Gets the name of the content source.
     * @return Name of the source.
     */
    public String getName();

    
}
