/*
 * Checked base exception for the e-filing code; each constructor hands its message and cause
 * straight to Exception.
 */
package com.beltavia.efiling.error;

public class EfilingException extends Exception {

	private static final long serialVersionUID = -7855475320076843975L;

	public EfilingException() {
		super();
	}

	public EfilingException(String message) {
		super(message);
	}

	public EfilingException(Throwable cause) {
		super(cause);
	}

	public EfilingException(String message, Throwable cause) {
		super(message, cause);
	}
}
