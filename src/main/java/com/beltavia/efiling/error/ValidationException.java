/*
 * EfilingException subtype that always carries a message, with the underlying cause where one is
 * given.
 */
package com.beltavia.efiling.error;

public class ValidationException extends EfilingException {

	private static final long serialVersionUID = 7699284882494491106L;

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
