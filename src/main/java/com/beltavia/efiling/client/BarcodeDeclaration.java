/*
 * Wraps a barcode string as the declaration resource. The constructor rejects a blank barcode or a
 * disabled stream, then stores the barcode as UTF-8 bytes, which openFileStream and getLength
 * expose. The getters map location code, destination id, document id and tax year onto
 * getFileName, getType, getLabel and getSize, and DefaultDescriptor reads these for its root
 * attributes and declaration name.
 */
package com.beltavia.efiling.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import com.beltavia.config.ConditionalStream;
import com.beltavia.config.FileResource;
import com.beltavia.efiling.error.EfilingException;

public class BarcodeDeclaration extends AbstractContent implements FileResource {

	final String locationCode;
	private final String destinationId;
	private final int taxYear;
	private final String documentId;
	private final byte[] barcodeBytes;
	
	public BarcodeDeclaration(
		String locationCode,
		String destinationId,
		int taxYear,
		String documentId,
		String barcode,
		ConditionalStream stream)
		throws EfilingException {
		super(stream);
		
		this.locationCode = locationCode;
		this.destinationId = destinationId;
		this.taxYear = taxYear;
		this.documentId = documentId;
		
		// A null, empty or whitespace-only barcode fails here with EfilingException.
		if (barcode == null || barcode.trim().length() < 1)
			throw new EfilingException("Barcode cannot be empty");
		
		if (!stream.isEnabled())
			throw new EfilingException("PDF Document is corrupted or empty");
		
		byte[] bytes = null;
		try {
			bytes = barcode.getBytes("UTF-8");
		} catch (UnsupportedEncodingException uee) {
		}
		barcodeBytes = bytes;
	}
	
	@Override
	public final String getFileName() {
		return locationCode;
	}

	@Override
	public final String getType() {
		return destinationId;
	}

	@Override
	public final String getLabel() {
		return documentId;
	}

	@Override
	public final int getSize() {
		return taxYear;
	}

	@Override
	public int size() {
		// Format code 1, which formatName in DefaultDescriptor maps to "pdf".
		return 1;
	}

	@Override
	public InputStream openFileStream() throws IOException {
		return new ByteArrayInputStream(barcodeBytes);
	}

	@Override
	public int getLength() throws IOException {
		return barcodeBytes.length;
	}
}
