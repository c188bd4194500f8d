/*
 * Holds the state shared by the GUI management handlers: directories, run id, pid, process id,
 * event queue, file manager and bus connection. It also wires one GUICommands as both the bus
 * listener and the socket acceptor. The bus is configured at construction but connects only when
 * start() hands this object to a Reconnecter, which drives doConnect and doCleanUp. A lost
 * connection leads to shutdown. The RemoteProcessMonitor used for JMX access is created on first
 * use and then reused.
 */
package com.dorsavia.launcher.mgmt;

import com.dorsavia.agent.monitor.RemoteProcessMonitor;
import com.dorsavia.agent.utils.process.KillUtil;
import com.dorsavia.event.EventQueue;
import com.dorsavia.ibus.CltPI;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.net.ConnectionEvent;
import com.dorsavia.net.ConnectionListener;
import com.dorsavia.net.DefaultConnectable;
import com.dorsavia.net.Reconnecter;
import com.dorsavia.soa.CS;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.management.MBeanServerConnection;

public class GUIRemoteManagement extends DefaultConnectable implements ConnectionListener {
    final BusConnection bus;
    final EventQueue queue;
    final Path processDir;
    final Path logDir;
    final int runId;
    final int pid;
    final String processId;
    final RemoteFileManagerGUI fileManager;
    private RemoteProcessMonitor remote;

    public GUIRemoteManagement(DefaultAppContext ctx, Path processDir, File logDir, int runId, Properties cs, int pid) {
        this.processDir = processDir;
        this.logDir = logDir.toPath();
        this.runId = runId;
        this.pid = pid;
        this.processId = cs.getProperty(CS.PROCESS_ID.getName());
        this.queue = new EventQueue();
        // The queue is registered with the context so it is disposed along with it.
        ctx.addDisposeable(queue);

        fileManager = new RemoteFileManagerGUI(processId, processDir.toFile());
        // The file manager and bus must be assigned before GUICommands is built, because its
        // constructor reads bus, queue, processDir and processId from this object.
        bus = initBus(ctx, cs);

        GUICommands commands = new GUICommands(this);
        bus.setListener(commands);
        bus.setSocketAcceptor(commands);
    }

    private BusConnection initBus(DefaultAppContext ctx, Properties cs) {
        // Works on a copy so the injected context values and the service name don't change the
        // caller's cs.
        Properties info = new Properties();
        info.putAll(cs);
        AppContextUtils.inject(info, ctx);
        CltPI.TCP_SERVICE_NAME.set(info, "agent-bus");

        BusConnection bus = new BusConnection(info);
        // Login data marks this connection as the GUI launcher service and carries the client
        // process id, process id and run id taken from cs, plus protocol version 1.
        bus.addLoginData("ibus.service", "ibus_service_gui_launcher");
        bus.addLoginData(CS.CLIENT_PROCESS_ID.getName(), cs.getProperty(CS.CLIENT_PROCESS_ID.getName()));
        bus.addLoginData(CS.PROCESS_ID.getName(), cs.getProperty(CS.PROCESS_ID.getName()));
        bus.addLoginData(CS.RUN_ID.getName(), cs.getProperty(CS.RUN_ID.getName()));
        bus.addLoginData("protocolVersion", 1);
        bus.addConnectionListener(this);
        return bus;
    }

    @Override
    public void handleConnectionEvent(ConnectionEvent e) {
        // Only loss of the connection is acted on; other connection events are ignored.
        if(e.isLost()) {
            shutdown(e.getDisconnectionCause());
        }
    }

    /**
     * Starts up connection
     */
    public void start() {
        Reconnecter.create(this, true);
    }

    @Override
    protected void doConnect() throws Exception {
        bus.connect();
    }

    @Override
    protected void doCleanUp() throws Exception {
        bus.disconnect();
    }

    /**
     * Synchronized so concurrent first calls create a single monitor; note the process id comes
     * from the bus properties key "processId", not from the processId field.
     */
    public synchronized RemoteProcessMonitor getRemote() throws Exception {
        if (remote == null) {
            remote = new RemoteProcessMonitor(bus.getProperties().getProperty("processId"), pid);
        }
        return remote;
    }

    public MBeanServerConnection getBeanConnection() throws Exception {
        // connect() is called on the monitor on every call of this method.
        return getRemote().connect();
    }

    /**
     * Kills the gui process.
     */
    public void kill() {
        KillUtil.killProcess(pid);
    }

    public String getProcessId() {
        return processId;
    }
}
