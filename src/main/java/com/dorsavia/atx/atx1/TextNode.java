/*
 * Holds a text line's indentation and text; when the previous line was also text, a leading
 * newline is added so consecutive lines join with line breaks.
 */
package com.dorsavia.atx.atx1;

public class TextNode implements INodeInfo {

    private final String text;
    private final int level;

    public TextNode(int level, String text, boolean inText) {
        this.level = level;
        this.text = inText ? "\n"+text : text;
    }

    @Override
    public int indentLevel() {
        return level;
    }

    @Override
    public boolean isText() {
        return true;
    }

    @Override
    public String getText() {
        return text;
    }
}
