/*
 * Concrete AbstractAttachment whose size() is fixed at 3. The constructor hands title, count,
 * parent node and content source straight to the superclass.
 */
package com.beltavia.efiling.client;

import com.beltavia.config.ContentSource;
import com.beltavia.config.Node;

public class AttachmentRequest extends AbstractAttachment {

    public AttachmentRequest(String title, int count, Node parent, ContentSource source) {
        super(title, count, parent, source);
    }

    @Override
    public int size() {
        return 3;
    }
}
