package com.beltavia.efiling.client;

import com.beltavia.config.ContentSource;
import com.beltavia.config.Node;

public class DeclarationRequest extends AbstractAttachment {

    public DeclarationRequest(String owner, int count, Node first, ContentSource source) {
        super(owner, count, first, source);
    }

    @Override
    public int size() {
        return 2;
    }

}
