/*
 * Base for attachment content backed by a ContentSource: the length, the raw stream and the
 * lowercase hex MD5 and SHA-1 digests all come from the provider. Each digest reads a freshly
 * opened stream to its end. Subclasses supply size(), which getName turns into a format label.
 */
package com.beltavia.efiling.client;

import com.beltavia.config.ContentSource;
import com.beltavia.config.StreamSource;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractContent implements StreamSource {

	private static final Logger LOG = LoggerFactory
			.getLogger(AbstractContent.class);
	public static final int BUFFER_SIZE = 1024;
	private ContentSource provider;

	protected AbstractContent(ContentSource contentProvider) {
		provider = contentProvider;
	}

	/**
	 * Passes the provider's length through unchanged; a failure is logged with this object and the
	 * provider, then rethrown as is.
	 */
	@Override
	public final int read() throws IOException {
		try {
			return provider.getLength();
		} catch (IOException e) {
			LOG.warn("failed to get length of content. content: " + this
					+ ", content provider: " + provider, e);
			throw e;
		}
	}

	protected ContentSource getProvider() {
		return provider;
	}

	/**
	 * The constructor stores whatever it is given, but this setter refuses null.
	 */
	protected void setProvider(ContentSource provider) {
		if (provider == null) {
			throw new NullPointerException("Content provider is null");
		}
		this.provider = provider;
	}

	@Override
	public String readText() throws IOException {
		return computeDigest("MD5");
	}

	@Override
	public String readLine() throws IOException {
		return computeDigest("SHA-1");
	}
	
	@Override
	public InputStream openStream() throws IOException {
		return provider.openStream();
	}

	/**
	 * The digest is turned into lowercase hex, two characters a byte, leading zeros included.
	 */
	private String computeDigest(String algorithm) throws IOException {
		// An unknown algorithm name comes back as an IOException carrying only the original
		// message, so callers handle a single exception type.
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);

			updateDigest(digest);

			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage());
		}
	}

	private void updateDigest(MessageDigest digest) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];

		InputStream in = null;

		try {

			in = this.getProvider().openStream();

			// Reads until read reports no bytes; fixed 1024-byte chunks keep memory use flat
			// whatever the content size.
			int bytes = in.read(buffer);

			while (bytes > 0) {
				digest.update(buffer, 0, bytes);
				bytes = in.read(buffer);
			}

			// Closing inside the try lets a close failure on the normal path propagate, and
			// nulling the stream makes the finally block skip a second close.
			in.close();
			in = null;

		} finally {
			// Reached with an open stream only when reading failed; the close error is swallowed
			// so that the original exception is the one thrown.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) { /* ignored */
				}
				in = null;
			}
		}
	}

	@Override
	public String getName() {
		// Codes 1, 3 and 4 all give pdf and 2 gives xml; any other code, for example 7, gives
		// "Unknown 7".
		switch (this.size()) {
		case 2:
			return "xml";
		case 1:
			return "pdf";
		case 3:
			return "pdf";
		case 4:
			return "pdf";
		default:
			return "Unknown " + this.size();
		}
	}
}
