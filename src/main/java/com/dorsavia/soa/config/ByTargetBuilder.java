/*
 * Fans one opaque config out over its plugin targets. reserveServices makes one delegate builder
 * per target from the factory and gives each a cloned config holding that target's settings. It
 * also lets each delegate reserve its own services and adds the delegate's progress as a step of
 * this builder's progress. build then runs every delegate on its prepared config and returns a
 * promise that settles when all of them have. reserveServices must run before build, because build
 * reads the arrays it fills.
 */
package com.dorsavia.soa.config;

import com.dorsavia.fmk2.util.MultiPromise;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.rv.RendezvousAPI;

import java.util.function.Function;

/**
 * Basic class for builders which do nothing more than aggregate a list of targets.
 */
public class ByTargetBuilder extends AbstractConfigBuilder {
  private static final Log log = Logging.get(ByTargetBuilder.class);

  protected String instanceIdPrefix = "";
  protected boolean exposeTargetIdAsInstanceId;
  private final Function<SOAContext, ? extends AbstractConfigBuilder> builderFactory;
  private String[] targets;
  private OpaqueConfig[] opaques;
  private AbstractConfigBuilder[] builders;

  public ByTargetBuilder(SOAContext ctx, Function<SOAContext, ? extends AbstractConfigBuilder> builderFactory) {
    super(ctx);
    this.builderFactory = builderFactory;
  }

  @Override
  public void reserveServices(RendezvousAPI rv, OpaqueConfig config) throws Exception {
    // Create delegating builders
    targets = config.getPluginTargets();
    builders = new AbstractConfigBuilder[targets.length];
    opaques = new OpaqueConfig[targets.length];
    int i = 0;
    for (String target : targets) {
      builders[i] = builderFactory.apply(ctx);
      // A null ID leaves the clone's instance ID unchanged; with the flag set, prefix "p-" and
      // target "t1" give the ID "p-t1".
      final String instanceId = exposeTargetIdAsInstanceId ? instanceIdPrefix + target : null;
      final Config targetConfig = config.getTargetConfig(target);
      // In OpaqueConfigImpl an unmatched target yields a null config, and cloneWithConfig then
      // keeps the original config child.
      opaques[i] = config.cloneWithConfig(instanceId, targetConfig);
      builders[i].reserveServices(rv, opaques[i]);
      progress.addStep(builders[i].getProgress(), true);
      i++;
    }
  }

  @Override
  public Promise<?> build(OpaqueConfig config) throws Exception {
    final MultiPromise multi = new MultiPromise();
    for (int i = 0; i < builders.length; i++) {
      // The three arrays are filled together at matching indexes, so entry i of each belongs to
      // the same target.
      log.info("Building for target %s with %s: %s", targets[i], builders[i].getName(), opaques[i].getConfig());
      final Promise<?> p = builders[i].build(opaques[i]).explainable();
      multi.add(p);
    }
    return multi.onReady();
  }
}
