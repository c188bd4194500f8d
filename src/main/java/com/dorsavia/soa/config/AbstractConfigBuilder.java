/*
 * Base for configuration builders: build turns an OpaqueConfig into a promise of the built result,
 * and reserveServices is an empty hook that subclasses may use before build; the default name is
 * the concrete class name.
 */
package com.dorsavia.soa.config;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.AbstractToolWithPromise;
import com.dorsavia.soa.rv.RendezvousAPI;

import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class AbstractConfigBuilder extends AbstractToolWithPromise<Object> {
  public AbstractConfigBuilder(final SOAContext ctx) {
    super(ctx);
  }

  public void reserveServices(RendezvousAPI rv, OpaqueConfig config) throws Exception {
  }

  public abstract Promise<?> build(OpaqueConfig config) throws Exception;

  public String getName() {
    return getClass().getName();
  }

  /**
   * Method to get the instance working directory, located under the run directory.
   */
  public Path getInstanceDir(OpaqueConfig config) {
    // The directory is the context run directory joined with the instance ID, so run dir "/run"
    // and ID "a1" give "/run/a1".
    return Paths.get(ctx.getRunDir(), config.getInstanceId());
  }
}
