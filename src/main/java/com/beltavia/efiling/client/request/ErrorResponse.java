package com.beltavia.efiling.client.request;

import org.jdom2.Document;
import org.jdom2.Element;

class ErrorResponse {
	private final static String CODE_ATTR = "code";
	private final static String UNRECOVERABLE_ATTR = "unrecoverable";

	private int code;
	private final String text;
	private final boolean unrecoverable;

	public ErrorResponse(Document errorReply) {
		final Element root = errorReply.getRootElement();
		// A missing code gives "0", and a non-numeric one such as "E12" also ends as 0, so 0
		// covers both cases.
		String codeStr = root.getAttributeValue(CODE_ATTR,"0");
		try {
			this.code = Integer.parseInt(codeStr);
		}
		catch (NumberFormatException e) {
			this.code = 0;
		}
		// Only the text held directly in the root element; text inside child elements is not
		// included.
		this.text = root.getText();
		// Only "true" in any letter case gives true. Values like "yes" or "1" give false.
		this.unrecoverable = Boolean.valueOf(root.getAttributeValue(UNRECOVERABLE_ATTR, "false")).booleanValue();
	}
	
	/**
	 * @return The error code as integer. If the code could not be parsed from the code-String, the value is 0.
	 */
	public int getCode() {
		return this.code;
	}
	
	/**
	 * @return The message text contained in the error response.
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * @return The value of the 'unrecoverable' attribute. Default is false.
	 */
	public boolean isUnrecoverable() {
		return this.unrecoverable;
	}
}
