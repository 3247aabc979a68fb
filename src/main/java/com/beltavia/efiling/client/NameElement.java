package com.beltavia.efiling.client;

import com.beltavia.config.Node;
import com.beltavia.efiling.error.EfilingException;

public class NameElement implements Node {
	private final String name;
	private Node parent;

	public NameElement(String name) throws EfilingException {
		this(name, null);
	}

	public NameElement(String name, Node parent) throws EfilingException {
		super();

		if (name == null || name.trim().length() < 1)
			throw new EfilingException("name cannot be empty");

		this.name = name;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Node getParent() {
		return parent;
	}

	@Override
	public void setParent(Node parent) {
		this.parent = parent;
	}

	// names joined with a control character, used for equality
	private String buildKey() {
		StringBuffer buffer = new StringBuffer(name);
		for (Node n = getParent(); n != null; n = n.getParent()) {
			buffer.append('\u0002');
			buffer.append(n.getName());
		}
		
		return buffer.toString();
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof NameElement) {
			return buildKey().equals(((NameElement) other).buildKey());
		}

		return false;
	}

	@Override
	public int hashCode() {
		return buildKey().hashCode();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(name);
		for (Node n = getParent(); n != null; n = n.getParent()) {
			buffer.append('/');
			buffer.append(n.getName());
		}
		
		return buffer.toString();
	}
}
