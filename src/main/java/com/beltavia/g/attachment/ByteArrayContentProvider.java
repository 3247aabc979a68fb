/*
 * In-memory ContentSource whose bytes are fixed at construction. Each openStream call returns a
 * new stream positioned at the start, so separate reads do not interfere.
 */
package com.beltavia.g.attachment;

import com.beltavia.config.ContentSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayContentProvider implements ContentSource {

	private static final int BUFFER_SIZE = 4096;
	private final byte[] data;

	public ByteArrayContentProvider(byte[] data) {
		this(data, true);
	}

	/**
	 * With copy set to false the caller's array is shared, so later changes to that array show
	 * through.
	 */
	public ByteArrayContentProvider(byte[] data, boolean copy) {
		if (data == null) {
			throw new NullPointerException("data parameter is null");
		}

		if (copy) {
			this.data = new byte[data.length];
			System.arraycopy(data, 0, this.data, 0, data.length);
		} else {
			this.data = data;
		}
	}

	/**
	 * Drains the stream in 4096-byte chunks until read reports no bytes; the stream is not closed
	 * here, so the caller keeps that duty.
	 */
	public ByteArrayContentProvider(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte buffer[] = new byte[BUFFER_SIZE];

		int len = in.read(buffer);

		while (len > 0) {
			bout.write(buffer, 0, len);
			len = in.read(buffer);
		}

		bout.close();
		data = bout.toByteArray();
	}

	@Override
	public int getLength() throws IOException {
		return data.length;
	}

	@Override
	public InputStream openStream() throws IOException {
		return new ByteArrayInputStream(data);
	}
}
