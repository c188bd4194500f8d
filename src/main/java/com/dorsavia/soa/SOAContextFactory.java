/*
 * Builds SOAContextImpl instances through SOAContextBuilder and binds an existing context to a bus
 * server. connect checks the host and port settings and copies the config into Properties. It then
 * creates a bus client with its own TCP connector, records the server as the root host, and wraps
 * the bus in an IbusLink. That link is stored on the context before failover, reconnection and the
 * first connect run.
 */
package com.dorsavia.soa;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ibus.CltPI;
import com.dorsavia.ibus.IBusFactory;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.tcp.mplex.TCPConnector;
import com.dorsavia.soa.impl.DefaultHostInfo;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.link.IbusLink;

import java.util.Properties;

public class SOAContextFactory {
  private static final Log log = Logging.get(SOAContextFactory.class);
  /**
   * Casts the built context to SOAContextImpl; connect relies on that type to reach the link and
   * host registry.
   */
  public static SOAContextImpl createClient(String processId, Config soa){
    return (SOAContextImpl)new SOAContextBuilder().configure(soa).processId(processId).get();
  }
  
  public static SOAContextImpl createContainer(String processId, Config soa, int port, HostInfo host) 
  {
    return (SOAContextImpl)new SOAContextBuilder().processId(processId).configure(soa).setContainer(host).get();
  }

  public static HostInfo createFakeHostInfo(String hostId){    
    return new DefaultHostInfo(hostId, hostId, "default", hostId);
  }
  
  /**
   * A context can be bound only once, because any existing link makes this throw. The context must
   * be an SOAContextImpl, or the cast fails with ClassCastException.
   */
  public static void connect(SOAContext context, Config soa) 
  {   
    SOAContextImpl ctx = (SOAContextImpl) context;
    if (ctx.getLink()!=null){
      throw new IllegalStateException("Already bound.");
    }
    
    
    String soaHost =CS.HOST.get(soa);
    if (soaHost==null) throw new IllegalArgumentException("SOA server not specified. Use -Dcs.host=...");
    // A port of zero or below counts as missing.
    if (CS.PORT.get(soa) <=0) throw new IllegalArgumentException("SOA port not specified. Use -Dcs.port=...");
    
    Properties info = soa.toProperties();
    CltPI.KEY_ENABLE.set(info, "auto");
    
    // Acceptor contexts announce their host id as clientHost and set up the multiplexer before the
    // bus client is created from info.
    if (context.isAcceptor()){
      info.setProperty("clientHost", CS.HOST_ID.get(soa));
      ((SOAContextImpl) context).initMultiplexer();
    }
    
    BusConnection bus = (BusConnection)IBusFactory.createClient(context.getAppContext(), info);
    bus.setTCPConnector(new TCPConnector(ctx.getAppContext(), "soa-bus", false));

    // The root host is registered under the same string as SOAContext.ROOT_HOST, in the CS.NETWORK
    // network or "default".
    ctx.addHostInfo(new DefaultHostInfo("$ROOT_HOST", "$ROOT_HOST", CS.NETWORK.get(soa, "default"), soaHost), false);
    
    String hostId = CS.HOST_ID.get(soa);
    IbusLink link = new IbusLink(false, bus, hostId, ctx);
    link.installFailover(bus.getProperties());
    // The link is stored before the reconnecter starts and connect runs, so a second connect on
    // this context fails even while the first is still connecting.
    ctx.setLink(link);
    link.getReconnecter().start();
    link.connect();
  }
  
  /**
   * Wraps host and port in a config under the keys "host" and "port" and delegates.
   */
  public static void connect(SOAContext ctx, String host, int port) {
    connect(ctx, Configs.create("host", host, "port", port));
  }
  
  public static void initAppContext(SOAContextImpl ctx) {
  }
}
