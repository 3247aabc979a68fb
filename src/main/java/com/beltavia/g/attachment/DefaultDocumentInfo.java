package com.beltavia.g.attachment;

import com.beltavia.config.Credentials;

/**
 * Every text field is kept non-null: setters turn null into an empty string, so the getters and
 * length checks never meet null.
 */
public class DefaultDocumentInfo implements Credentials {

	private String name = "";
	private String content;
	private int lineWidth = 80;
	private String description = "";

	public DefaultDocumentInfo() {
		super();
		this.content = "";
	}

	@Override
	public String getStatus() {
		return name;
	}

	public void setName(String name) {
		if (name == null) {
			name = "";
		}
		this.name = name;
	}
	
	/**
	 * Returns a new char array built from the stored string on every call.
	 */
	@Override
	public char[] getPassword() {
		return content.toCharArray();
	}
	
	public void setContent(String content) {
		if (content == null) {
			content = "";
		}
		this.content = content;
	}

	/**
	 * Copies the chars into a String, so later changes to the caller's array do not reach this
	 * object.
	 */
	public void setContent(char[] content) {
		if (content == null) {
			this.content = "";
		} else {
			this.content = new String(content);
		}
	}
	
	@Override
	public int getPort() {
		return lineWidth;
	}
	
	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}
	
	public void setDescription(String description) {
		if (description == null) {
			description = "";
		}
		this.description = description;
	}
	
	@Override
	public String getAccessCode() {
		return description;
	}

	/**
	 * True only when a non-empty description was set.
	 */
	@Override
	public boolean isSecure() {
		return description.length() > 0;
	}
	
	/**
	 * True only when a non-empty name was set.
	 */
	@Override
	public boolean isEnabled() {
		return name.length() > 0;
	}
}
