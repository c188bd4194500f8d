/*
 * Owns one bus connection from this process to a remote process and routes incoming data frames to
 * local client services. init configures the connection, and connect, which must follow it,
 * refreshes the host properties and session token before opening. Client services register through
 * getLocalServiceId, which gives each instance a small integer. connectService sends that id to
 * the server in a ConnectService request, and onData uses the first byte of each incoming frame to
 * pick the registered service. Disconnection events are passed on to the SOA context.
 */
package com.dorsavia.soa.impl.proto.ibus;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.evq.EventQueueFactory;
import com.dorsavia.ibus.CltPI;
import com.dorsavia.ibus.DataHandler;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.clt.AbstractAsyncRequest;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.netutils.tcp.mplex.TCPConnector;
import com.dorsavia.perf.PerfProfile;
import com.dorsavia.soa.ClockInfo;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.UnknownHostException;
import com.dorsavia.soa.impl.ClockInfoImpl;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;
import com.dorsavia.soa.impl.proto.ProcessConnector;
import com.dorsavia.soa.impl.proto.ibus.req.GetClockInfo;
import com.dorsavia.util.Check;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.TimeProvider;
import com.dorsavia.util.appctx.AppContext;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Properties;

public class IbusConnector extends DataHandler implements ProcessConnector {

  private static final Log log = Logging.get(IbusConnector.class);
  private BusConnection bus;
  private SOAContextImpl context;
  private ProcessInfo remoteProcess;

  /**
   * Creates bus connection. Also creates a named packet queue (in the form >[process-id]([gateway]))
   */
  @Override
  public void init(String gatewayId, SOAContextImpl context, ProcessInfo remoteProcessInfo) {
    this.context = context;
    this.remoteProcess = remoteProcessInfo;
    AppContext ctx = context.getAppContext();
    bus = (BusConnection) IBusFactory.createClient(ctx, createBusClientProps());
    EventQueueFactory queueFactory = context.getOrAddAPI(EventQueueFactory.class);
    // For example, remote process p1 on gateway gw gives the queue >p1(gw), and on gateway DEFAULT
    // it is just >p1.
    String queueName = ">" + remoteProcess.getProcessId();
    if (!gatewayId.equals("DEFAULT")) {
      queueName += "(" + gatewayId + ")";
    }
    bus.setMessageQueue(queueFactory.getEventQueue(queueName));
    bus.setConnectableType("IPC");
    bus.setListener(this);
    bus.addLoginData("processId", Check.notNull(context.getProcessId()));
    String logName = context.getProcessId() + "->" + remoteProcessInfo.getProcessId() + "(" + gatewayId + ")";
    bus.setConnectableName(logName);
    bus.setLogName("IBus:" + logName);
    bus.setName("IBus:" + logName);
    bus.setTCPConnector(new TCPConnector(ctx, gatewayId, false));
    bus.addConnectionListener(e -> {
      if (e.isDisconnection()) {
        context.onDisconnect(this);
      }
    });
  }

  private Properties createBusClientProps() {
    try {
      PerfProfile perf = PerfProfile.get(context.getAppContext(), PerfProfile.Service.SOA);
      boolean lowLatency = !perf.usePolling();
      HostInfo hostInfo = remoteProcess.getHostInfo();
      String hostAddress = context.getHostAddress(hostInfo.getId());
      // A missing route is logged and replaced by unknown-route-<hostId>, so building the
      // properties does not fail here.
      if (hostAddress == null) {
        log.warn("Cannot get address to host %s from network %s (check host configuration)\n", hostInfo.getId(), context.getCurrentNetwork(), hostInfo);
        hostAddress = "unknown-route-" + hostInfo.getId();
      }
      Properties info = PropertiesUtils.create( //
              CltPI.HOST, hostAddress, //
              CltPI.PORT, remoteProcess.getPort(), //
              CltPI.TCP_CONNECT_TIMEOUT, "5s", //
              CltPI.TCP_ASYNC_WRITE_LOW_LATENCY, lowLatency
      );
      // When this process is the acceptor, the login info names the remote process as server and
      // this process as client.
      if (context.isAcceptor()) { //reverse the login info
        info.setProperty("serverHostId", hostInfo.getId());
        info.setProperty("clientProcessId", context.getProcessId());
        info.setProperty("clientHost", context.getHostId());
        info.setProperty("serverProcessId", getProcessId());
      }
      return info;
    } catch (UnknownHostException e) {
      // Host lookup failures are rethrown unchecked, so init and connect fail on them.
      throw ExceptionUtils.asRuntime(e);
    }
  }

  public void connect() throws ConnectionException {
    // Properties are rebuilt on every connect, so host or port changes made through
    // updateProcessInfo take effect on the next connection.
    bus.getProperties().putAll(createBusClientProps());
    bus.addLoginData("sessionToken", ((IbusLink) context.getLink()).getSessionToken());
    log.info("Connecting with bus properties " + PropertiesUtils.hidePasswords(bus.getProperties()));
    bus.connect();
  }

  public IBusClient getBus() {
    return bus;
  }

  @Override
  public void updateProcessInfo(ProcessInfo info) {
    this.remoteProcess = info;
  }

  @Override
  public String getProcessId() {
    return remoteProcess.getProcessId();
  }

  @Override
  public void onProcessDown() {
    try {
      // Disconnect failures are only logged, so process-down handling carries on.
      bus.disconnect();
    } catch (ConnectionException e) {
      log.error(e, "error while disconnecting " + bus.getConnectableName());
    }
  }

  @Override
  public void dispose() throws Exception {
    Dispose.dispose(bus);
  }

  private int getConnectServiceId() {
    return (int) bus.getServerLoginData("connectService.busId");
  }

  private int getBinServiceId() {
    return (int) bus.getServerLoginData("bin.busId");
  }

  /**
   * Provide a generic service to receive all "onData()" invocations
   *
   * @see IbusClientService#onData(byte[], int, int)
   */
  private final IdentityHashMap<IbusClientService, Integer> localServiceIds = new IdentityHashMap<>();
  /**
   * Last id handed out. Ids start at 1, so slot 0 of localServices stays null.
   */
  private int localServiceIdCounter;
  /**
   * Indexed by local service id. It grows by doubling when an id reaches its length.
   */
  private IbusClientService[] localServices = {null};

  synchronized int getLocalServiceId(IbusClientService svc) {
    // IdentityHashMap keys by instance, so the same service object always gets the same id, and
    // equal but distinct objects get different ids.
    Integer id = localServiceIds.get(svc);
    if (id == null) {
      localServiceIds.put(svc, id = ++localServiceIdCounter);
      // Ids rise by one, so a single doubling always makes room. Length 1 grows to 2 for id 1, to
      // 4 for id 2, and to 8 for id 4.
      if (localServices.length <= id) {
        localServices = Arrays.copyOf(localServices, localServices.length * 2);
      }
      localServices[id] = svc;
    }
    return id;
  }

  /**
   * Connect to user-proxy and bound the current connection to a local service
   */
  public Promise<Object> connectService(IbusClientService<?> service, SOAContext ctx, long token, String clientFactoryClass) {
    // The id goes into the request below, and onData expects it as the first byte of incoming data
    // frames.
    int localServiceId = getLocalServiceId(service);
    if (log.isDebugEnabled()) {
      log.debug("(re)connecting %s with localServiceId=%s token=%s", service, localServiceId, token);
    }
    PromiseImpl<Object> res = new PromiseImpl<>();
    byte[] req = XMLRequest.req(
            "ConnectService",
            "type", service.getInterface().getName(),
            "name", service.getName(),
            "protocol", clientFactoryClass,
            "clientProcessId", ctx.getProcessId(),
            "token", token, "localServiceId", localServiceId
    );
    // The request goes to the server's ConnectService handler, whose bus id comes from the server
    // login data. The response body is ignored, and the promise resolves with an empty string.
    bus.sendAsyncRequest(new AbstractAsyncRequest(getConnectServiceId(), req) {
      @Override
      public void onResponse(byte[] msg, int off, int len, boolean chained) {
        res.resolve("");
      }

      @Override
      public void onError(Exception error) {
        res.reject(error);
      }
    });
    return res;
  }

  @Override
  public void onData(int peerId, byte[] data, int offset, int length, boolean isCopy) throws Exception {
    if (length < 1) {
      log.warn("Received empty data message from peer %s", peerId);
      return;
    }
    // The first byte selects the service. Java bytes are signed, so values above 127 come out
    // negative and are dropped by the range check.
    int id = data[offset];
    // The array reference is read once, so the bounds check and the lookup use the same array even
    // if getLocalServiceId grows it meanwhile.
    IbusClientService[] services = localServices;
    IbusClientService svc = (id >= 0 && id < services.length) ? services[id] : null;
    if (svc == null) {
      log.warn("Received data for unknown local service id %s from peer %s", id, peerId);
      return;
    }
    // The service receives the frame without its id byte. For example, a 10-byte frame at offset 0
    // reaches it as offset 1 and length 9.
    svc.onData(data, offset + 1, length - 1);
  }

  public Promise<ClockInfo> getClockInfo(ClockInfoImpl clock, TimeProvider provider) {
    // Clock requests go to the server's bin service, whose bus id also comes from the login data.
    return new GetClockInfo(bus, getBinServiceId(), clock, provider).exec();
  }

}
