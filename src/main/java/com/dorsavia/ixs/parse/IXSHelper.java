package com.dorsavia.ixs.parse;

/**
 * When implemented by the element built, it is asked for
 * creation of subbuilders before searching all builders registered
 * in the current one.
 * Never call child.getSubBuilder(), or it will give its super power to
 * the child.
 */
public interface IXSHelper {

	/**
	 * Asked last, after the parent builder; returning null fails the element.
	 */
	IXSBuilder<?> getSubBuilder(IXSReadContext ctx, String name);

}
