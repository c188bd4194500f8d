/*
 * Server front end of the monitoring service over IBUS, paired with PMSClientFactory for the
 * client side. init builds the createPublisher and subscribe request handlers, and each client
 * session is a PMSClientSession.
 */
package com.dorsavia.soa.mon.impl.ibus.srv;

import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.proto.ibus.IbusFrontEnd;
import com.dorsavia.soa.impl.proto.ibus.IbusGateway;
import com.dorsavia.soa.mon.PushMonitoringService;
import com.dorsavia.soa.mon.impl.ibus.clt.PMSClientFactory;
import com.dorsavia.soa.mon.impl.ibus.srv.req.CreatePublisher;
import com.dorsavia.soa.mon.impl.ibus.srv.req.SubscribeSrv;

/** Front-end of the service */
public class PMSFrontEnd extends IbusFrontEnd<PushMonitoringService> {
  public PMSFrontEnd(PushMonitoringService service) {
    super(service, PMSClientFactory.class);
  }

  @Override
  protected void init(SOAContext ctx, IbusGateway gw) {
    new CreatePublisher(this, service);
    new SubscribeSrv(this, service);
  }

  @Override
  public PMSClientSession createSessionContext(int clientProcessId, int localServiceId) {
    return new PMSClientSession(bus, clientProcessId, localServiceId);
  }

  @Override
  public PMSClientSession getSessionContext(int id) {
    // The cast relies on sessions coming from createSessionContext above, which builds
    // PMSClientSession.
    return (PMSClientSession) super.getSessionContext(id);
  }
}
