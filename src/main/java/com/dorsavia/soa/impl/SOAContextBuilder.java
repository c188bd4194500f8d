/*
 * Collects settings into one Config plus a few flags; get() then builds a SOAContextImpl from
 * them. get reads the id, host id, port and acceptor flag, then creates a default AppContext if
 * none was given. It configures the context and registers it in the AppContext. Next it optionally
 * sets server info for a container and connects as a client when a host is configured. Finally it
 * optionally builds a server through ServiceLoader and optionally starts self-monitoring. Because
 * the acceptor step sets HOST before the HOST check, an acceptor context always goes through the
 * client connect.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.CS;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.SOAContextFactory;
import com.dorsavia.soa.launcher.monitor.SelfMonitoringTool;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.util.ServiceLoader;
import java.util.regex.Pattern;

public class SOAContextBuilder {
    public static final String SOA_SERVER_HOST = "SOA-Server";
    /**
     * Receives every builder setting; get() reads it only at the end.
     */
    private final Config cfg = new ConfigImpl();
    private AppContext appContext;
    private HostInfo hostInfo;
    private boolean soaServer;
    private boolean isContainer;

    public SOAContextBuilder processId(String processId) {
        CS.PROCESS_ID.set(cfg, processId);
        return this;
    }

    public SOAContextBuilder connectToSOA(String host, int port) {
        return configure(Configs.create(CS.HOST, host, CS.PORT, port));
    }

    public SOAContextBuilder connectToSOA(Config soaClientInfo) {
        return configure(soaClientInfo);
    }

    /**
     * The given config is copied into the builder's own config via dumpInto, so the same call
     * serves for a host/port pair or a full client config.
     */
    public SOAContextBuilder configure(Config cfg) {
        cfg.dumpInto(this.cfg);
        return this;
    }

    public SOAContextBuilder appContext(AppContext appContext) {
        this.appContext = appContext;
        return this;
    }

    public SOAContextBuilder setContainer(HostInfo hostInfo) {
        this.isContainer = true;
        this.hostInfo = hostInfo;
        return this;
    }

    public SOAContextBuilder setPort(int port) {
        CS.CONTAINER_PORT.set(cfg, port);
        return this;
    }

    public SOAContextBuilder setSOAServer(boolean SOAServer) {
        this.soaServer = SOAServer;
        return this;
    }

    public SOAContext get() {
        String processId = CS.PROCESS_ID.get(cfg);
        String hostId = CS.HOST_ID.get(cfg);
        // A value of -1 is treated below as "port not set" for containers and servers.
        int port = CS.CONTAINER_PORT.get(cfg);
        boolean acceptor = CS.ACCEPTOR.getBool(cfg);

        if (appContext == null) {
            appContext = new DefaultAppContext(processId);
        }
        SOAContextImpl ctx = new SOAContextImpl(appContext, processId);
        ctx.setPort(port);
        ctx.setHostId(hostId);
        ctx.setAcceptor(acceptor);
        ctx.setSuspended(CS.SUSPENDED.getBool(cfg));
        ctx.setNetwork(CS.NETWORK.get(cfg));
        appContext.registerService(SOAContext.class, ctx);
        // The AppContext is disposed with the context, including one the caller supplied.
        ctx.addDisposeable(appContext);
        // Both the primary and backup hosts point to the fixed server host name, which makes the
        // HOST check below true.
        if (acceptor) {
            CS.HOST.set(cfg, SOA_SERVER_HOST);
            CS.BACKUP_HOST.set(cfg, SOA_SERVER_HOST);
        }
        if (isContainer) {
            if (port == -1) throw new IllegalStateException("Port not set");
            // A container needs a port; its own server info is built from the process id, that
            // port and the supplied host info.
            ctx.setServerInfo(new RemoteProcessInfo(processId, port, hostInfo), false);
        }
        if (CS.HOST.isSet(cfg)) {
            // SOA-Client
            SOAContextFactory.connect(ctx, cfg);
        }
        if (soaServer) {
            if (port == -1) throw new IllegalStateException("Port not set");
            boolean found = false;
            // Only the first server factory found on the classpath is used
            for (MakeSOAServer server : ServiceLoader.load(MakeSOAServer.class)) {
                found = true;
                try {
                    // Checked exceptions from the factory are rethrown through ExceptUtils, so
                    // get() fails instead of returning a context without a server.
                    server.makeServer(ctx);
                } catch (Exception e) {
                    throw ExceptUtils.rethrow(e);
                }
                break;
            }
            if (!found) throw new RuntimeException("Could not create server in SOAContext. Check that soa-srv is in the classpath");
        }
        if (CS.SELF_MONITOR.getBool(cfg)) {
            // Both patterns default to the empty string. An empty include pattern is passed as
            // null, while the exclude pattern is passed even when empty.
            Pattern include =                 Pattern.compile(CS.INCLUDED_INDICATORS.get(cfg, ""));
            Pattern exclude =         Pattern.compile(CS.EXCLUDED_INDICATORS.get(cfg, ""));
            SelfMonitoringTool.startMonitoring(ctx, 5000, include.pattern().isEmpty() ? null: include, exclude);
        }
        return ctx;
    }


}
