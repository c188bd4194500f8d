package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;

import java.util.List;

/**
 * Builds a list of objects stored by the supplied builder with the given
 * object name.
 *
 * @param <T> the type of objects the given builder instantiates.
 */
public class ObjectListBuilder<T> extends AbstractBuilder<List<T>> {

	private final String objectName;
	
	public ObjectListBuilder(String objectName, IXSBuilder<? extends T> builder) {
		this.objectName = objectName;
		register(objectName, builder);
	}
	
	@Override
	public List<T> getInstance(IXSReadContext ctx) throws Exception {
		// Returns the objects that the registered builder produced for child elements named
		// objectName.
		return ctx.getObjects(objectName);
	}
	
}
