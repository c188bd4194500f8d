/*
 * Holds the server's handshake values, read by key from the bus's server data map when a client
 * connects.
 */
package com.dorsavia.soa.impl.ibus.link;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ServerData {
    public final long seed;
    public final long connectTime;
    public final int sessionId;
    public int adminId;
    public int adminBinId;
    public int adminJsonId;
    public long sessionToken;
    public final int version;
    public final long tokenMaxAge;


    public ServerData(Map<String, Object> srvData) {
        // The adminId, adminJsonId, seed, connectTime, sessionId and sessionToken entries must be
        // present as Integer or Long. A missing entry fails on unboxing with NullPointerException,
        // and a wrong type fails with ClassCastException.
        this.adminId =  (Integer) srvData.get("adminId");
        this.adminJsonId =  (Integer) srvData.get("adminJsonId");
        this.seed = (Long) srvData.get("seed");
        this.connectTime = (Long) srvData.get("connectTime");
        this.sessionId = (Integer) srvData.get("sessionId");
        this.sessionToken = (Long) srvData.get("sessionToken");
        // Optional entries fall back to protocol 0, binary admin id -1 and a token max age of two
        // days in milliseconds.
        this.version = (Integer) srvData.getOrDefault("soaProtocol", 0);
        this.adminBinId = (Integer) srvData.getOrDefault("adminBinId", -1);
        this.tokenMaxAge = (Long) srvData.getOrDefault("TokenMaxAge", TimeUnit.DAYS.toMillis(2));
    }
}
