/*
 * Wraps the cause of a failure with the attachment it concerns, and builds its message from the
 * attachment's parent, code, expiry and flags.
 */
package com.beltavia.efiling.error;

import com.beltavia.config.StoredRecord;

public class AttachmentDamagedException extends EfilingException {

	private StoredRecord omittedAttachment;

	public AttachmentDamagedException(StoredRecord attachment, Throwable cause) {
		super (cause);
		this.omittedAttachment = attachment;
	}

	public StoredRecord getAttachment() {
		return omittedAttachment;
	}

	/**
	 * Reads the attachment on every call, so it must not be null; the flags value is printed as
	 * stored, with a KB suffix.
	 */
	@Override
	public String getMessage() {
		return "Attachment is damaged. Name: " + omittedAttachment.getParent()
				+ "; file name: " + omittedAttachment.getCode()
				+ "; created on: " + omittedAttachment.getExpiry()
				+ "; file size: " + omittedAttachment.getFlags() + " KB.";
	}
}
