/*
 * Base for configuration services: it registers under the ConfigService interface, adds a
 * CSFrontEnd that wraps itself as its front end, and refuses programmatic property updates unless
 * a subclass overrides updateProperty.
 */
package com.dorsavia.soa.config.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.config.ConfigService;
import com.dorsavia.soa.config.UpdatePropertyRequest;
import com.dorsavia.soa.config.UpdatePropertyResult;
import com.dorsavia.soa.config.impl.ibus.CSConst;
import com.dorsavia.soa.config.impl.ibus.srv.CSFrontEnd;
import com.dorsavia.soa.impl.AbstractService;

public abstract class AbstractConfigService extends AbstractService<ConfigService> implements ConfigService, CSConst {
  static final Log log = Logging.get(AbstractConfigService.class);

  public AbstractConfigService(final SOAContext ctx) {
    super(ctx, ConfigService.class, null);
  }

  @Override
  public Promise<UpdatePropertyResult> updateProperty(final UpdatePropertyRequest req) {
    // Throws at the call rather than returning a rejected promise, so callers must catch it
    // directly.
    throw new IllegalStateException(this + " does not support programmatic property update");
  }

  @Override
  public void addFrontEnds() {
    addFrontend(new CSFrontEnd(this));
  }
}
