/*
 * Tracks one remote process as seen from the local context: its latest ProcessInfo, an up/down
 * flag, one ProcessConnector per gateway id and the bound ServiceStateManagers. onProcessInfo
 * marks the process up and pushes the new info to connectors that already exist. onProcessDown
 * acts only while up: it marks the process down, then notifies the bound managers and then the
 * connectors. Connectors are created lazily by getConnector and initialised with whatever
 * processInfo is current at that moment, and dispose disposes them all.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.UnknownHostException;
import com.dorsavia.soa.impl.proto.ProcessConnector;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.ExceptionUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class ProcessManager implements Disposeable {
    private final Log log;

    private final String processId;
    /**
     * Hashtable is synchronized and rejects null keys, so getConnector with a null gatewayId
     * throws rather than creating a connector.
     */
    private final Map<String, ProcessConnector> connectors = new Hashtable<>();
    private final SOAContextImpl ctx;
    private ProcessInfo processInfo;
    private boolean isUp;
    private final Vector<ServiceStateManager<?>> instances = new Vector<>();

    public ProcessManager(String processId, SOAContextImpl ctx) {
        this.ctx = ctx;
        this.processId = processId;
        this.log = Logging.get(ProcessManager.class, ctx.getProcessId() + "->" + processId);
    }

    @Override
    public String toString() {
        return "ProcessManager-" + ctx.getProcessId() + "->" + processId;
    }

// init

    public void onProcessInfo(ProcessInfo pi) throws UnknownHostException {
        log.info("Updating process info: %s", pi);
        // Info naming the placeholder host id "$ROOT_HOST" is rebuilt with the context's host info
        // for that id, keeping the same process id and port.
        if (pi.getHostInfo().getId().equals("$ROOT_HOST")) {
            pi = new RemoteProcessInfo(pi.getProcessId(), pi.getPort(), ctx.getHostInfo("$ROOT_HOST"));
        }

        this.processInfo = pi;
        this.isUp = true;

        // Only existing connectors need this push; connectors created later receive the current
        // processInfo in getConnector.
        if (connectors.size() > 0) {
            log.info("Process info of '%s' changed. Refreshing connectors", pi.getProcessId());
            for (ProcessConnector con : connectors.values()) {
                con.updateProcessInfo(pi);
            }
        }
    }


// Connectors

    public <T extends ProcessConnector> T getConnector(String gatewayId, Class<T> connectorClass) {
        // Hashtable runs computeIfAbsent under its lock, so each gateway id gets at most one
        // connector. The class needs a public no-arg constructor. If creation or init throws, the
        // exception is rethrown as a runtime exception and nothing is stored. processInfo is still
        // null if this runs before the first onProcessInfo.
        return (T) connectors.computeIfAbsent(gatewayId, (String g) -> {
            try {
                T res = connectorClass.newInstance();
                res.init(gatewayId, ctx, processInfo);
                return res;
            } catch (Exception e) {
                throw ExceptionUtils.asRuntime(e);
            }
        });
    }

// Process Down

    public void onProcessDown() {
        // Repeated down notifications are ignored until onProcessInfo marks the process up again.
        if (isUp()) {
            log.info("Process %s is down", processId);
            if (log.isDebugEnabled()) {
                log.debug(this + " setConnected: " + false);
            }
            this.isUp = false;
            for (ServiceStateManager<?> ssm : instances) {
                ssm.onProcessDisconnected();
            }

            for (ProcessConnector processConnector : connectors.values()) {
                processConnector.onProcessDown();
            }
        }
    }

// Gets/Sets
    public boolean isUp() {
        return isUp;
    }

    public ProcessInfo getProcessInfo() {
        return processInfo;
    }


    @Override
    public void dispose() throws Exception {
        Dispose.dispose(connectors.values());
    }

    public <T extends Service<T>> void bind(ServiceStateManager<T> ssm) {
        // Binding the same manager twice, by equals, leaves a single entry, so it is notified once
        // per down event.
        if(!instances.contains(ssm)) instances.add(ssm);
    }

    public<T extends Service<T>> void unbind(ServiceStateManager<T> ssm) {
        instances.remove(ssm);
    }

}
