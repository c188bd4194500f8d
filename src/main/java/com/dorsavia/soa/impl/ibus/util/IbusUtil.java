/*
 * Gives a bus client one name everywhere: its name, its log name and, when it is a TCP
 * BusConnection, its connectable name as well.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.clt.tcp.BusConnection;

public class IbusUtil {
    public static void setLogName(IBusClient bus, String logName) {
        bus.setName(logName);
        bus.setLogName(logName);
        if (bus instanceof BusConnection) ((BusConnection)bus).setConnectableName(logName);
    }
}
