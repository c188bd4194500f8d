/*
 * Holds a group's name, object-name property keys and attribute descriptions as given. Equality
 * and hashing use the name alone, so it equals any AttributeGroup implementation with the same
 * name.
 */
package com.dorsavia.jmx;

public class DefaultAttributeGroup implements AttributeGroup {

	private final String grpName;
	private final String[] objNamePropKeys;
	private final StandardAttributeDescription[] sads;

	public DefaultAttributeGroup(String name, String[] propKeys, StandardAttributeDescription[] sads) {
		this.grpName = name;
		this.objNamePropKeys = propKeys;
		// Null descriptions become an empty array so callers can iterate without a null check;
		// null property keys stay null.
		this.sads = sads == null ? new StandardAttributeDescription[0] : sads;
	}

	@Override
	public String name() {
		return grpName;
	}

	@Override
	public String[] getObjectNamePropKeys() {
		return objNamePropKeys;
	}

	@Override
	public StandardAttributeDescription[] getStandardAttributesDescriptions() {
		return sads;
	}

	@Override
	public int hashCode() {
		return name().hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || !(other instanceof AttributeGroup)) {
			return false;
		} else {
			AttributeGroup ag = (AttributeGroup) other;
			return this.name().equals(ag.name());
		}
	}

}
