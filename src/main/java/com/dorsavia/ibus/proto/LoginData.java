package com.dorsavia.ibus.proto;

import com.dorsavia.ibus.ClientInfo;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.util.PropertyInfo;

public interface LoginData {

    String IBUS_INIT_TIME = "ibus.srv.timestamp";

    /** Login property carrying the ibus id of the code running at the client. */
    String IBUS_ID = "ibus.clt.id";

    /**
     * Reuses the server property names so the login keys match them.
     */
    String MULTICAST_ADDR = SrvPI.MULTICAST_ADDRESS.name;
    String MULTICAST_PORT = SrvPI.MULTICAST_PORT.name;
    String MULTICAST_PACKET_SIZE = SrvPI.MULTICAST_PACKET_SIZE.name;
    String MULTICAST_ACK_RATE = SrvPI.MULTICAST_ACK_RATE.name;
    String MULTICAST_HEARTBEAT = SrvPI.MULTICAST_HEARTBEAT.name;
    String MULTICAST_NEXT_SEQNUM = "multicast.nextSeqNum";
    String MULTICAST_MAX_ADVANCE = "multicast.maxPending";
    String HEARTBEAT_PERIOD = SrvPI.HEARTBEAT_PERIOD.name;
    String MULTICAST_HEADER_SIZE = "multicast.headerSize";

    /**Use this login property to pass the actual client id to the server*/
    String PROXY_AGENT_ID = "proxy.agent.id";
    /** Use this login property to pass an IP address for the virtual client to the server*/
    String VCLIENT_IP = "client.ip";
    /** Use this login property to pass an hostname for the virtual client to the server*/
    String VCLIENT_HOST = "client.host";
    /** Login property carrying proxy client id values. */
    String PROXY_ID = "proxy.client.id";

    String IBUS_SERVICE_ID = "ibus.service";

    String TRANSPORT = ClientInfo.PUB_TRANSPORT.name;
    /** Set to true by the client when it is a proxy. */
    PropertyInfo IS_PROXY = new PropertyInfo("proxy","Set to true (by the client) when the client is a proxy.");
    String IBUS_PROTO_VERSION = "proto.version";
    
    int V1 = 1;
    int V2 = 2;
    Integer CURRENT_PROTO_VERSION = V2;
    String SERVICES = "services";
}
