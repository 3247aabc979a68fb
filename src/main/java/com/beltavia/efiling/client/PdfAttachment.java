/*
 * Attachment record for a PDF: it rejects a stream that isn't enabled and reports format code 1,
 * which DefaultDescriptor renders as "pdf".
 */
package com.beltavia.efiling.client;

import com.beltavia.config.ConditionalStream;
import com.beltavia.config.Node;
import com.beltavia.efiling.error.EfilingException;

public class PdfAttachment extends AbstractAttachment {

	public PdfAttachment(String title, int count, Node parent, ConditionalStream stream)
		throws EfilingException {
		super(title, count, parent, stream);
		if(!stream.isEnabled())
			throw new EfilingException("PDF Document is corrupted or empty");
	}

	@Override
	public int size() {
		return 1;
	}
}
