/*
 * File-backed ContentSource that checks at construction that the path is an existing regular file
 * whose length fits in an int. Each openStream call opens a new FileInputStream, which the caller
 * must close.
 */
package com.beltavia.g.attachment;

import com.beltavia.config.ContentSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileContentProvider implements ContentSource {

	private final File file;

	public FileContentProvider(File file) throws IOException {
		if (file == null) {
			throw new NullPointerException("File argument is null");
		}

		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}

		if (!file.isFile()) {
			throw new IOException(file.getAbsolutePath() + " is a directory");
		}

		if (file.length() > Integer.MAX_VALUE) {
			throw new IOException("File is too big >2Gb");
		}

		this.file = file;
	}

	@Override
	public int getLength() throws IOException {
		// Checked again because the file can grow after construction; without this check the int
		// cast could wrap to a wrong or negative length.
		if (file.length() > Integer.MAX_VALUE) {
			throw new IOException("File is too big >2Gb");
		}
		return (int) file.length();
	}

	@Override
	public InputStream openStream() throws IOException {
		return new FileInputStream(file);
	}
}
