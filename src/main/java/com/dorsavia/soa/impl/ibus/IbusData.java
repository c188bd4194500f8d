/*
 * Shared names and numbers for the bus protocol: request and topic names, keys prefixed CNX_, a
 * service-info namespace prefix and the current protocol version.
 */
package com.dorsavia.soa.impl.ibus;

public interface IbusData {

    String LOGICAL_VERSION = "soaProtocol";
    int CURRENT_VERSION = 3;
    String TCP_SERVICE_SOA = "soa-bus";

    /**
     * Joins type and name with a double colon, so type Cache and name main give Cache::main.
     */
    static String instanceTopic(String type, String name) {
        return type + "::" + name;
    }

    String SERVICE_INFO_NS = "ServiceInfo/";

    String REQ_PROCESS_INFO = "ProcessInfo";
    String TOPIC_PROCESS_DOWN = "ProcessDown";

    String REQ_REQUIRE_SERVICE = "RequireService";


    String REQ_AUTH_USER = "AuthUser";
    String REQ_UPDATE_PASSWORD = "UpdatePassword";
    String REQ_AUTH_TOKEN = "AuthToken";
    String CNX_TOKEN_MAX_AGE = "TokenMaxAge";
    String TOPIC_HOST_INFO = "HostInfo";

    String CNX_SESSION_TOKEN = "sessionToken";
    String CNX_ADMIN_ID = "adminId";
    String CNX_ADMIN_BIN_ID = "adminBinId";
    String CNX_ADMIN_JSON_ID = "adminJsonId";
    String CNX_PROCESS_ID = "processId";
    String CNX_HOST_ID = "hostId";
    String CNX_SEED = "seed";
    String CNX_CONNECT_TIME = "connectTime";
    String CNX_SESSION_ID = "sessionId";

    String TOPIC_FAILOVER_INFO = "Failover";

}
