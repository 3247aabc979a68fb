package com.beltavia.efiling.client;

import com.beltavia.config.ContentSource;
import com.beltavia.config.Node;
import com.beltavia.config.StoredRecord;

import java.sql.Timestamp;

/**
 * The class AbstractAttachment is an abstract implementation of the Attachments.
 */
public abstract class AbstractAttachment extends AbstractContent implements StoredRecord {

	private final String id;
	private int sequenceNumber;
	private Node category;

	private String reference;
	private Timestamp createdOn;
	private int fileSize;

	protected AbstractAttachment(String id, int sequenceNumber,	Node parent,
			ContentSource contentProvider) {
		super(contentProvider);
		this.id = id;
		this.sequenceNumber = sequenceNumber;
		this.category = parent;
	}

	@Override
	public final String getTitle() {
		return id;
	}

	@Override
	public Node getParent() {
		return category;
	}

	@Override
	public void setParent(Node parent) {
		category = parent;
	}

	@Override
	public int getCount() {
		return sequenceNumber;
	}

	@Override
	public void setCount(int count) {
		sequenceNumber = count;
	}

	/**
	 * Identity is the id alone: two attachments with the same id are equal even if their class or
	 * content differs. The id must not be null, or equals and hashCode throw.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof StoredRecord) {
			return getTitle().equals(((StoredRecord) obj).getTitle());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getTitle().hashCode();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[id: " + getTitle()
				+ ", sequenceNumber: " + getCount() + ", fullName: "
				+ getParent() + "]";
	}

	@Override
	public String getCode() {
		return reference;
	}

	/**
	 * Despite its name, this sets the reference returned by getCode, not the id returned by
	 * getTitle, which is final.
	 */
	@Override
	public void setTitle(String code) {
		reference = code;
	}

	/***
	 * The property call is used to retrieve the date and time of when 
	 * this attachment was created.
	 */
	@Override
	public Timestamp getExpiry() {
		return createdOn;
	}

	/***
	 * The property call is used to specify the date and time of when 
	 * this attachment was created.
	 */
	@Override
	public void setExpiry(Timestamp expiry) {
		createdOn = expiry;
	}

	/***
	 * The property call returns the file size of this attachment.
	 */
	@Override
	public int getFlags() {
		return fileSize;
	}

	@Override
	public void setFlags(int fileSize) {
		this.fileSize = fileSize;
	}
}
