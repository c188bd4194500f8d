/*
 * Mutable copy of an AcceptorService.Initiate for Jackson. Public fields hold the server side, the
 * client side and the client listen service. The no-argument constructor lets Jackson fill them,
 * and the copy constructor snapshots another Initiate through its getters.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.dorsavia.netutils.tcp.mplex.AcceptorService;

public class TriggerInitiate implements AcceptorService.Initiate {
    public String serverProcessId;
    public String serverHost;
    public String remoteService;
    public String clientProcessId;
    public String clientHost;
    public int clientPort;
    public String clientListenService;

    /**
     * Marks the empty constructor for Jackson, which then sets the public fields by name.
     */
    @JsonCreator
    public TriggerInitiate() {
    }

    /**
     * Reads each getter once, so later changes to q are not seen.
     */
    public TriggerInitiate(AcceptorService.Initiate q) {
       serverProcessId = q.getServerProcessId();
       serverHost = q.getServerHost();
       remoteService = q.getRemoteService();
       clientProcessId = q.getClientProcessId();
       clientHost = q.getClientHost();
       clientPort = q.getClientPort();
       clientListenService = q.getClientListenService();
    }

    @Override
    public String getServerHost() {
        return serverHost;
    }

    @Override
    public String getServerProcessId() {
        return serverProcessId;
    }

    @Override
    public String getRemoteService() {
        return remoteService;
    }

    @Override
    public String getClientProcessId() {
        return clientProcessId;
    }

    @Override
    public String getClientHost() {
        return clientHost;
    }

    @Override
    public int getClientPort() {
        return clientPort;
    }

    @Override
    public String getClientListenService() {
        return clientListenService;
    }

}
