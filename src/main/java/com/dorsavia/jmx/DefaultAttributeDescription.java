/*
 * Holds one attribute description, with its name, kind, text and writability flag fixed at
 * construction and returned unchanged by the getters.
 */
package com.dorsavia.jmx;

public class DefaultAttributeDescription implements StandardAttributeDescription {

	private final String name;
	private final AttributeKind kind;
	private final String desc;
	private final boolean isWritable;

	/**
	 * The three-argument form makes the attribute read-only by passing false for isWritable.
	 */
	public DefaultAttributeDescription(String name, AttributeKind kind, String desc) {
		this(name, kind, desc, false);
	}

	public DefaultAttributeDescription(String name, AttributeKind kind, String desc, boolean isWritable) {
		this.name = name;
		this.kind = kind;
		this.desc = desc;
		this.isWritable = isWritable;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public AttributeKind getKind() {
		return kind;
	}

	@Override
	public String getDescription() {
		return desc;
	}

	@Override
	public boolean isWritable() {
		return isWritable;
	}

	@Override
	public String toString() {
		return "DefaultAttributeDescription[" + name + "," + kind + "," + desc + ",w=" + isWritable + "]";
	}

}
