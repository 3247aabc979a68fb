/*
 * Concrete AbstractAttachment whose size() is fixed at 2. The constructor forwards id, sequence
 * number, parent node and source unchanged to the superclass.
 */
package com.beltavia.efiling.client;

import com.beltavia.config.ContentSource;
import com.beltavia.config.Node;

public class DeclarationRequest extends AbstractAttachment {

    public DeclarationRequest(String id, int sequenceNumber, Node parent, ContentSource source) {
        super(id, sequenceNumber, parent, source);
    }

    @Override
    public int size() {
        return 2;
    }

}
