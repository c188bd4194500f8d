/*
 * Reads a flat array of alternating names and values as parseAttributes returns it; index 1 of
 * [a,1,b,2] gives b and 2.
 */
package com.dorsavia.atx.atx1;

import com.dorsavia.atx.Attributes;

public class AttributesImpl implements Attributes {
	private final String[] attr;

	public AttributesImpl(String[] attr) {
		this.attr = attr;
	}

	@Override
	public int getLength() {
		return attr.length / 2;
	}

	@Override
	public String getQName(int index) {
		return attr[index * 2];
	}

	@Override
	public String getValue(int index) {
		return attr[index * 2 + 1];
	}

}
