/*
 * Holds an Ivy resolver's Config, as built by RestIvyResolvers.configToResolver, in the
 * CfgIvyResolver model with no local file behind it.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.impl.CfgIvyResolver;

import java.io.File;

public class RestIvyResolver extends CfgIvyResolver {

  public RestIvyResolver(Config cfg, RestIvyResolvers parent) {
    super(cfg);
  }

  @Override public File getFile() {
    throw new IllegalStateException("N/A");
  }
}
