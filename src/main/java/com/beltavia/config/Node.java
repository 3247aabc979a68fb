package com.beltavia.config;

public interface Node {

    /**
     * Gets the name of this node.
     * @return Node name.
     */
    public String getName();

    /**
     * Gets the parent node of this node.
     * @return Parent node.
     */
    public Node getParent();

    /**
     * Replaces the link that getParent returns, which moves this node under another parent.
     */
    public void setParent(Node parent);
}
