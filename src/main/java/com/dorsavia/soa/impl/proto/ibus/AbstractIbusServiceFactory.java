/*
 * Client-side factory that builds one IbusClientService and wires it to a remote front end over
 * the bus. build creates the service reflectively and caches it. reconnect checks the protocol
 * version, registers the service with the IbusConnector and connects the bus. It then asks the
 * server to bind the service, hands this factory to the service and subscribes to server status
 * updates. getBus, getParameters, getServerId and getLocalServiceId read what reconnect stored, so
 * they see null or -1 until a reconnect has run.
 */
package com.dorsavia.soa.impl.proto.ibus;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.ibus.DataHandler;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.ServiceStatus;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ServiceStateManager;
import com.dorsavia.soa.impl.proto.ClientServiceFactory;
import com.dorsavia.soa.impl.proto.SPClientService;
import com.dorsavia.util.ReflectUtils;

import java.security.AccessControlException;

/**
 * @see IbusFrontEnd
 *
 */
public class AbstractIbusServiceFactory implements ClientServiceFactory {

  private final Class<? extends IbusClientService> implClass;
  private final Log log;
  private IBusClient bus;
  private Config frontendParams;
  private IbusClientService service;
  /**
   * Id the IbusConnector assigned to this service; it stays -1 until reconnect has run.
   */
  private int localServiceId = -1;
  /**
   * Client protocol version set by a subclass; while it is -1, reconnect skips the version check.
   */
  private int protocolVersion = -1;

  public AbstractIbusServiceFactory(Class<? extends IbusClientService> implClass) {
    this.implClass = implClass;
    log = Logging.get(AbstractIbusServiceFactory.class, implClass.getSimpleName());
  }

  @Override
  public SPClientService build(SOAContext ctx, Class<?> serviceType, String serviceName) {
    // Only the first call constructs the service. Later calls return the cached instance, whatever
    // ctx or serviceName they pass.
    if (service == null) {
      service = ReflectUtils.construct3(implClass, ctx, serviceName);
    }
    return service;
  }

  /**
   * Client-side reception of the IBUS connect() from the IbusFrontEnd server side
   */
  @Override
  public Promise<Object> reconnect(SPClientService service, SOAContext ctx, final ProcessInfo process, String gatewayId,
          Config parameters, long token) {
    if (log.isDebugEnabled()) {
      log.debug("Reconnecting service %s to %s-%s with params %s", service, process, gatewayId, parameters);
    }
    PromiseImpl<Object> promise = new PromiseImpl<Object>();
    srvProtocolVersion = parameters.getInt("protocolVersion");
    // The check runs only when both sides report a version. For example, client 3 and server 4 is
    // rejected, while a client left at -1 accepts any server.
    if (srvProtocolVersion != -1 && protocolVersion != -1 && srvProtocolVersion != protocolVersion) {
      return Promise
              .rejectedPromise(new AccessControlException("Service " + service.getInterface().getSimpleName()
                      + ": Invalid protocol. Version is " + protocolVersion + " on client and " + srvProtocolVersion + " on server"));
    }
    try {
      final IbusClientService<?> svc = (IbusClientService<?>) service;
      // The casts sit inside the try, so a context or service of the wrong type rejects the
      // promise instead of throwing.
      final IbusConnector connector = ((SOAContextImpl) ctx).getConnector(gatewayId, process, IbusConnector.class);
      localServiceId = connector.getLocalServiceId(svc);
      this.frontendParams = parameters;
      this.bus = connector.getBus();
      // The bus is connected first because the ConnectService request below is sent over it.
      connector.connect();
      connector.connectService(svc, ctx, token, getClass().getName()).then(o -> {
            if (log.isDebugEnabled()) {
              log.debug("connectService() successful");
            }
            try {
              svc.connect(this);
              // The topic is built the same way as IbusFrontEnd's statusTopic, so the status names
              // it publishes reach this service's state manager.
              String statusTopic = "Status." + service.getInterface().getName() + "::" + service.getName();
              bus.subscribe(statusTopic, new DataHandler() {
                @Override
                public void onPublish(int topic, byte[] data, int offset, int length, boolean isCopy) {
                  String status = BAIO.readUTF8(data, offset);
                  ServiceStateManager<?> ssm = ((ServiceStateManager<?>) svc.getServiceManager());
                  ssm.onServerStatus(ServiceStatus.valueOf(status));
                }
              });
              promise.resolve(service);
            } catch (Exception ex) {
              log.error(ex, ex);
              promise.reject(ex);
            }
          })
          .fail(promise::reject);
    } catch (Throwable t) {
      log.error(t, t);
      promise.reject(t);
    }
    return promise;
  }

  public int getServerId(String clientName) {
    String prop = clientName + ".busId";
    int res = frontendParams.getInt(prop);
    // A missing or non-positive id is only logged and is still returned, so callers must check it.
    if (res <= 0) {
      log.error("ID for feature [%s] not found in connection parameters. Maybe the server is outdated.", clientName);
    }
    return res;
  }

  public IBusClient getBus() {
    return bus;
  }

  @Override
  public Config getParameters() {
    return frontendParams;
  }

  public int getLocalServiceId() {
    return localServiceId;
  }

  protected void setProtocolVersion(int version) {
    this.protocolVersion = version;
  }

  /**
   * -2 marks that no reconnect has read the server version yet, which keeps it distinct from -1.
   */
  private static final int INITIAL_SRV_PROTOCOL = -2;
  private int srvProtocolVersion = INITIAL_SRV_PROTOCOL;

  public int getServerProtocolVersion() {
    return srvProtocolVersion;
  }

}
