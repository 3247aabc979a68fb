/*
 * Attachment whose size() code is always 4, so AbstractContent.getName labels it pdf; everything
 * else comes from AbstractAttachment.
 */
package com.beltavia.efiling.client;

import com.beltavia.config.ContentSource;
import com.beltavia.config.Node;

public class FixedTypeAttachment extends AbstractAttachment {

    public FixedTypeAttachment(String id, int sequenceNumber, Node category, ContentSource contentProvider) {
        super(id, sequenceNumber, category, contentProvider);
    }

    @Override
    public int size() {
        return 4;
    }
}
