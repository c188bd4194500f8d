/*
 * Serves bus requests for a GUI process. A payload whose first byte is '{' goes to a JSON handler
 * with named bindings for bug report dry runs, heap and thread dumps, and client runs. Any other
 * first byte picks a registered binary command by id, and the remaining bytes are its argument.
 * Failures from either path are logged and sent back to the requester as a throwable reply.
 * Peer-to-peer sockets are handled on their own threads: each reads one JSON map and runs the
 * named action, and "getBugReport" is the only recognized request.
 */
package com.dorsavia.launcher.mgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.agent.NonCriticalError;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.common.Command;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.ibus.DataListener;
import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.ibus.P2PSocketAcceptor;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.soa.impl.ibus.util.JsonRequestHandler;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.impl.proto.dto.ClientRuns;
import com.dorsavia.soa.impl.proto.dto.GetClientRuns;
import com.dorsavia.soa.spi.ProcessRun;
import com.dorsavia.soa.util.RunInfoManager;
import com.dorsavia.util.BufferedIntMap;
import com.dorsavia.util.IntMap;

import java.util.Collection;
import java.util.Map;

public class GUICommands  implements DataListener, P2PSocketAcceptor {
    private static final Log log = Logging.get(GUICommands.class);
    private final JsonRequestHandler json;
    final GUIRemoteManagement parent;
    /**
     * Keyed by each command's id, which is the first byte of a binary request (see getCommand).
     */
    private final IntMap<Command<GUICommands>> commands = new BufferedIntMap<>(0, 128);
    private final RunInfoManager runs;

    public GUICommands(GUIRemoteManagement agent) {
        this.parent = agent;
        json = new JsonRequestHandler(agent.bus, agent.queue, "GUICommands", JsonUtils.MAPPER);

        runs = new RunInfoManager(agent.processDir, agent.processId, JsonUtils.MAPPER);

        HeapDumpRequestHandlerGUI heaps = new HeapDumpRequestHandlerGUI(agent);
        GetBugReportGUI gui = new GetBugReportGUI(agent);

        // The cast gives bind the functional type of gui::dryRun, taking a BugReportProcess.
        this.json.bind("bugReportDryRun", (ThrowingFunction<BugReportProcess, Promise>) gui::dryRun);
        this.json.bind("genHeapDump", heaps::generate);
        this.json.bind("getHeapDumps", heaps::get);
        this.json.bind("deleteHeapDump", heaps::delete );
        this.json.bind("getClientRuns", this::getRuns);

        ThreadDumpRequestHandler td = new ThreadDumpRequestHandler(parent);
        this.json.bind("genThreadDump", td::dumpThreads );

        // Registers under id 62, so a binary request whose first byte is 62 reaches this command.
        addCommand(new GetProcessOutputGUI(this));
    }

    /**
     * Passes req.maxHits straight to RunInfoManager and wraps the collected runs in an already
     * resolved promise, since the lookup is synchronous.
     */
    private Promise<ClientRuns> getRuns(GetClientRuns req) {
        ClientRuns result = new ClientRuns();
        Collection<ProcessRun> infos = runs.getRuns(req.maxHits);
        infos.forEach(result::add);
        return Promise.resolvedPromise(result);
    }

    @Override
    public void onRequest(int id, int peerId, byte[] data, int off, int len, boolean isCopy) throws Exception {
        try {
            if (data[off] == '{') {
                json.onRequest(id, peerId, data, off, len, isCopy);
            } else {
                // The offset and length skip the selector byte: a 10-byte payload starting with 62
                // hands the 9 bytes after it to that command.
                byte[] resp = getCommand(data[off]).query(data, off + 1, len - 1);
                parent.bus.reply(id, peerId, resp);
            }
        } catch (Exception ex) {
            // A NonCriticalError is logged by its message only and other exceptions with their
            // stack trace; in both cases the error is still replied to the peer.
            if(ex instanceof NonCriticalError) {
                log.error(ex.getMessage());
            } else {
                log.error(ex, ex);
            }
            parent.bus.replyThrowable(id, peerId, ex);
        }
    }

    private void addCommand(Command<GUICommands> cmd) {
        commands.put(cmd.getId(), cmd);
    }

    Command<GUICommands> getCommand(int id) {
        Command<GUICommands> cmd = commands.get(id);
        if (cmd == null) {
            // Thrown for an unregistered id; onRequest catches it and replies it as an error.
            throw new RuntimeException("Invalid command: " + id);
        }
        return cmd;
    }

    @Override
    public void onData(int peerId, byte[] data, int off, int len, boolean isCopy) {
        // Not part of this listener's request flow, so the call is only logged.
        log.warn("onData() should not be called");
    }

    @Override
    public void onPublish(int topic, byte[] data, int off, int len, boolean isCopy) {
        log.warn("onPublish() should not be called");
    }

    @Override
    public void newSocket(P2PSlaveSocket s) {
        // A thread per socket keeps the blocking read of the socket's input stream off the
        // caller's thread.
        new Thread("GUICommands") {
            @Override
            public void run() {
                try {
                    // The JSON object is read as a raw Map, so values are used as strings without
                    // a type check.
                    Map<String, String> msg = new ObjectMapper().readValue(s.getInputStream(), Map.class);
                    String req = msg.get("req");
                    // For example, a request "getBugReport" renames the thread to
                    // "Agent-getBugReport".
                    setName("Agent-" + req);

                    switch (req) {
                        case "getBugReport":
                            new GetBugReportGUI(parent).exec(s, msg);
                            break;
                        default:
                            // Unknown names land here; a missing "req" makes the switch throw
                            // NullPointerException, which the same catch handles.
                            throw new IllegalArgumentException(req);
                    }
                } catch (Exception e) {
                    log.error(e);
                    // The socket is closed here only on failure; after a successful exec, handling
                    // of the socket is left to GetBugReportGUI.
                    Close.close(s);
                }
            }
        }.start();
    }
}
