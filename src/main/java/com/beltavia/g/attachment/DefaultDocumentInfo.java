/*
 * Mutable Credentials holder in which every string setter turns null into an empty string, so the
 * getters and both emptiness checks never see null. The port starts at 80 until setLineWidth
 * changes it.
 */
package com.beltavia.g.attachment;

import com.beltavia.config.Credentials;

public class DefaultDocumentInfo implements Credentials {

	private String host = "";
	private String password;
	private int port = 80;
	private String userName = "";

	public DefaultDocumentInfo() {
		super();
		this.password = "";
	}

	@Override
	public String getStatus() {
		return host;
	}

	public void setName(String host) {
		if (host == null) {
			host = "";
		}
		this.host = host;
	}
	
	/**
	 * Returns a new char array on each call, so clearing that array leaves the stored password
	 * untouched.
	 */
	@Override
	public char[] getPassword() {
		return password.toCharArray();
	}
	
	public void setContent(String password) {
		if (password == null) {
			password = "";
		}
		this.password = password;
	}

	/**
	 * A null array gives an empty password; otherwise the characters are copied into a String.
	 */
	public void setContent(char[] password) {
		if (password == null) {
			this.password = "";
		} else {
			this.password = new String(password);
		}
	}
	
	@Override
	public int getPort() {
		return port;
	}
	
	public void setLineWidth(int port) {
		this.port = port;
	}
	
	public void setDescription(String userName) {
		if (userName == null) {
			userName = "";
		}
		this.userName = userName;
	}
	
	@Override
	public String getAccessCode() {
		return userName;
	}

	/**
	 * True only when a non-empty user name was set.
	 */
	@Override
	public boolean isSecure() {
		return userName.length() > 0;
	}
	
	/**
	 * True only when a non-empty host was set.
	 */
	@Override
	public boolean isEnabled() {
		return host.length() > 0;
	}
}
