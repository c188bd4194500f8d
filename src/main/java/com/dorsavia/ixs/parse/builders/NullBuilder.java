/*
 * Swallows an element and everything under it: each nested element gets this same builder, and
 * each yields null.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.ixs.parse.LightBuilder;

public class NullBuilder extends LightBuilder<Object> {

	public static final NullBuilder INSTANCE = new NullBuilder();
	
	@Override
	public boolean allowsBuilderOverride(String name) {
		return false;
	}

	@Override
	public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name) {
		return this;
	}

	@Override
	public Object getInstance(IXSReadContext context) throws Exception {
		return null;
	}
	
	
}
