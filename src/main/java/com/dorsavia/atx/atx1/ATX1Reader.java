/*
 * Turns ATX1 lines into handler events, using indentation to decide nesting. toNode parses one
 * line into an element or a text node. handle compares that node's level with the top of the
 * inherited stack to start elements, end them or add text. inText carries over from one line to
 * the next, so consecutive text lines are joined with newlines.
 */
package com.dorsavia.atx.atx1;

import com.dorsavia.atx.ATXHandler;
import com.dorsavia.util.Empty;

public class ATX1Reader extends AbstractATXReader {

    private boolean inText;

	public ATX1Reader(ATXHandler handler) {
		super(handler);
	}

	@Override
	protected void handle(INodeInfo node) throws Exception {
		if(node == null)
		    return;
		// info is null only for text nodes, and the branches use it only for element lines.
		NodeInfo current = stack.getLast(), info = node instanceof NodeInfo ? (NodeInfo)node : null;

        // Any deeper element line, not only one step, opens a child of the current element; a
        // deeper text line is the current element's text, as ATX1Writer writes it.
        if (node.indentLevel() > current.indentLevel && !node.isText()) {
            stack.add(info);
            handler.startElement(null, null, info.name, info.getAttributes());
            if(node.getText() != null) {
                handler.characters(node.getText());
            }
            inText = false;
        } else if (node.indentLevel() >= current.indentLevel) {
            if(node.isText()) {
                inText = true;
                handler.characters(node.getText());
            }else {
                handler.endElement(null, null, stack.removeLast().name);
                handle(info);
                inText = false;
            }
        } else {
			// Deeper elements are ended until the node's level is no longer below the current one;
			// for a, \t\t\tb, \tc, popping b leaves a at 0 with c at 1, which is rejected below.
			while (node.indentLevel() < current.indentLevel) {
				handler.endElement(null, null, stack.removeLast().name);
				current = stack.getLast();
			}
			if (node.isText()) {
				// Text belongs to the element one level up, as ATX1Writer writes it: "a", "\tb",
				// "\t\tc", "\t>t" gives t to a.
				if (node.indentLevel() == current.indentLevel) {
					handler.endElement(null, null, stack.removeLast().name);
				}
				inText = true;
				handler.characters(node.getText());
			} else if (node.indentLevel() == current.indentLevel) {
				handle(node);
			} else {
				throw new IllegalArgumentException("Invalid indentation");
			}
		}
	}

	@Override
	protected INodeInfo toNode(String line) {
        int level = ATXUtil.level(line), x, x2;

		if (level == -1) {
			return null;
        }

        if (line.charAt(level) == '>') {
            return new TextNode(level, line.substring(level+1), inText);
        }

		// The name ends at the first space or '>': foo>hi there gives element foo with text "hi
		// there", since '>' precedes the space; otherwise what follows the space is parsed as
		// attributes.
		if ((x = line.indexOf(' ', level)) != -1) {
			if ((x2 = line.indexOf('>', level)) != -1 && x2 < x) {
				return new NodeInfo(line.substring(level, x2), level,
						line.substring(x2 + 1));
			}
			return new NodeInfo(line.substring(level, x), level, ATXUtil
					.parseAttributes(line, x + 1));
		} else if ((x = line.indexOf('>', level)) != -1) {
			return new NodeInfo(line.substring(level, x), level, line
					.substring(x + 1));
		} else {
			return new NodeInfo(line.substring(level), level, Empty.STRING_ARRAY);
		}
	}

}
