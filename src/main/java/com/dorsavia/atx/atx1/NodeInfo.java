/*
 * Holds one parsed element line: its name, its indentation, and either the text after '>' or a
 * flat name/value attribute array. isText is true only for names that start with '>'.
 */
package com.dorsavia.atx.atx1;

import com.dorsavia.atx.Attributes;
import com.dorsavia.util.Empty;

/**
 * A class that represents basic info about a node
 * 
 */
public class NodeInfo implements INodeInfo{
	public final String name;
	public final int indentLevel;
    private final String[] attr;
    private final String text;

	public NodeInfo(String name, int indentLevel, String[] attr) {
        this(name, indentLevel, null, attr);
	}

    public NodeInfo(String name, int indentLevel, String text) {
        this(name, indentLevel, text, Empty.STRING_ARRAY);
    }

    private NodeInfo(String name, int indentLevel, String text, String[] attr) {
        this.name = name;
        this.indentLevel = indentLevel;
        this.attr = attr;
        this.text = text;
    }

	public Attributes getAttributes() {
		// Each call wraps the same array; a node built with text has an empty attribute array.
		return new AttributesImpl(attr);
	}

	public String toString() {
		return "Node[" + name + " " + indentLevel + "]";
	}

    public boolean isText() {
        return name.startsWith(">");
    }

    public String getText() {
        return text;
    }

    @Override
    public int indentLevel() {
        return indentLevel;
    }
}
