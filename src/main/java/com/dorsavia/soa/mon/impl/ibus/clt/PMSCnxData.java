/*
 * Connection data that looks up, once per connection, the server ids of the createPublisher and
 * subscribe requests; PMSClientPublisher sends with createPublisherId and PMSDispatcher.getPeerId
 * returns subscribeId.
 */
package com.dorsavia.soa.mon.impl.ibus.clt;

import com.dorsavia.soa.impl.ibus.util.AbstractConnectionData;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;
import com.dorsavia.soa.mon.impl.ibus.PMSConst;

/** Monitoring service connection */
public class PMSCnxData extends AbstractConnectionData {

  public final int createPublisherId;
  public final int subscribeId;

  public PMSCnxData(AbstractIbusServiceFactory factory) {
    super(factory);
    createPublisherId = factory.getServerId(PMSConst.REQ_CREATE_PUBLISHER);
    subscribeId = factory.getServerId(PMSConst.REQ_SUBSCRIBE);
  }
}
