/*
 * Common view of a parsed element or text line.
 */
package com.dorsavia.atx.atx1;

public interface INodeInfo {

    int indentLevel();

    boolean isText();

    String getText();
}
