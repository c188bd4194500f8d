/*
 * Builder that builds nothing: build resolves at once with an empty string, and service
 * reservation stays the inherited no-op.
 */
package com.dorsavia.soa.config;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SOAContext;

public class EmptyConfigBuilder extends AbstractConfigBuilder {

  public EmptyConfigBuilder(SOAContext ctx) {
    super(ctx);
  }

  @Override
  public Promise<?> build(OpaqueConfig config) throws Exception {
    return Promise.resolvedPromise("");
  }
}
