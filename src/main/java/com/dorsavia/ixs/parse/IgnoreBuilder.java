/*
 * Swallows an element and, because it returns itself for every child, its whole subtree; each node
 * yields null and is logged at debug level.
 */
package com.dorsavia.ixs.parse;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public class IgnoreBuilder extends AbstractBuilder<Object> {
	private static final	Log log = Logging.get(IgnoreBuilder.class);
	public static final IgnoreBuilder INSTANCE= new IgnoreBuilder();
  public IXSBuilder<?> getSubBuilder(IXSReadContext ctx, String name) {
    return this;
  }

  @Override
  public Object getInstance(IXSReadContext ctx) throws Exception {
	if(log.isDebugEnabled())
		log.debug("In "+ctx.getParent().getName()+", ignoring node "+ctx.getName());
	return null;
  }
}
