/*
 * Server-side base for bus front ends. init runs once: it sets up an optional profiler, looks up
 * the gateway and a local bus client, then calls the subclass init. Subclasses call createClient
 * to get extra bus clients, whose ids are recorded in params under <name>.busId for clients to
 * look up. Service status changes are published on a topic named after the service interface and
 * name.
 */
package com.dorsavia.soa.impl.proto.ibus;

import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceStatus;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.proto.AbstractFrontEnd;
import com.dorsavia.trace.TraceAPI;
import com.dorsavia.util.prof.Profiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A server for IbusClients extends this class.
 */
public abstract class IbusFrontEnd<T extends Service<T>> extends AbstractFrontEnd<T> {

  private static final Log log = Logging.get(IbusFrontEnd.class);
  private volatile boolean isInit;
  private IbusGateway gw;
  private SOAContextImpl ctx;
  protected LocalClient bus;
  private String statusTopic;
  private Profiler profiler;

  public IbusFrontEnd(T service, Class<? extends AbstractIbusServiceFactory> factoryClass) {
    super(service, factoryClass);
  }

  /**
   * Connect to the service
   */
  protected abstract void init(SOAContext ctx, IbusGateway gw);

  public Profiler getProfiler() {
    return profiler;
  }

  /**
   * Returns a profiler only when tracing is on and its provider is named perflog; otherwise it
   * returns null.
   */
  private static Profiler initProfiler(SOAContext ctx) {
    TraceAPI api = TraceAPI.get(ctx);
    if (api.isTracingEnabled() && api.getProvider().getName().equals("perflog")) {
      return new Profiler(api.getProvider().getProperties(), ctx.getAppContext());
    } else {
      return null;
    }
  }

  @Override
  public synchronized boolean isInitialized() {
    return isInit;
  }

  @Override
  public synchronized void init(SOAContext ctx) throws Exception {
    if (isInit) {
      return;
    }
    this.ctx = (SOAContextImpl) ctx;
    try {
      profiler = initProfiler(ctx);
    } catch (NoClassDefFoundError e) {
      log.info("Cannot initialize perflog profiler (not in classpath)");
      if (log.isDebugEnabled()) {
        log.debug(e);
      }
    } catch (Exception e) {
      log.error(e);
    }
    gw = this.ctx.getGateway(getGatewayId(), IbusGateway.class);
    // A subclass may set bus before init; otherwise a new local client is taken from the gateway
    // server.
    if (bus == null) {
      bus = gw.getServer().getLocalClient(true);
    }
    statusTopic = "Status." + service.getInterface().getName() + "::" + service.getName();
    init(ctx, gw);
    // The flag is set only after the subclass init returns, so a failure there lets a later init
    // call retry.
    isInit = true;
  }

  public SOAContextImpl getCtx() {
    return ctx;
  }

  public IbusGateway getGateway() {
    return gw;
  }

  /**
   * Bus client creation
   *
   * @return a new Local bus client
   */
  public LocalClient createClient(String name) {
    String key = name + ".busId";
    // Each name may be used only once. A second createClient("orders") finds orders.busId already
    // set and throws.
    if (params.isSet(key)) {
      throw new IllegalStateException("Bus client already created for handler [" + name + "] : " + params.getString(key));
    }
    LocalClient clt = gw.getServer().getLocalClient(true);
    clt.setLogName(service.getClass().getSimpleName() + "-" + name);
    params.set(key, Integer.toString(clt.getId()));
    return clt;
  }

  @Override
  public IbusSessionContext createSessionContext(int clientProcessId, int localServiceId) {
    return new IbusSessionContext(bus, clientProcessId, localServiceId);
  }

  @Override
  protected void publishStatus(ServiceStatus status) throws IOException {
    // When bus is still null, for example before init, the status is not published.
    if (bus != null) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      IO.writeString(b, status.name());
      bus.publish(statusTopic, b.toByteArray());
    }
  }
}
