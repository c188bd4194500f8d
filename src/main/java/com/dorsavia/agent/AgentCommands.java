/*
 * Routes commands from the bus to this agent's handlers and sends back their replies. A bus
 * request whose first byte is '{' is JSON and goes to the JsonRequestHandler, which dispatches it
 * by the names bound in the constructor. Any other request, and every onData message, uses its
 * first byte as a command id in the commands map. Peer-to-peer sockets take a third path: a JSON
 * message read from the socket names a streaming handler, which then answers over that same
 * socket. The constructor fills both the command map and the JSON bindings, so no handler is added
 * after construction.
 */
package com.dorsavia.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.cmd.GetBugReportFromAgent;
import com.dorsavia.agent.cmd.GetCronTabSettings;
import com.dorsavia.agent.cmd.GetFile;
import com.dorsavia.agent.cmd.GetFileStream;
import com.dorsavia.agent.cmd.GetFilesZipped;
import com.dorsavia.agent.cmd.GetProcessOutput;
import com.dorsavia.agent.cmd.GetRunDetail;
import com.dorsavia.agent.cmd.GrepLogs;
import com.dorsavia.agent.cmd.OnFailoverInfo;
import com.dorsavia.agent.cmd.ProcessJMXCommands;
import com.dorsavia.agent.cmd.SetCronTab;
import com.dorsavia.agent.cmd.Start;
import com.dorsavia.agent.cmd.StartStopHostMonitoring;
import com.dorsavia.agent.cmd.Stop;
import com.dorsavia.agent.cmd.StopAll;
import com.dorsavia.agent.cmd.ThreadDump;
import com.dorsavia.agent.cmd.UploadFile;
import com.dorsavia.agent.cmd.profiler.ProfilerCommands;
import com.dorsavia.agent.common.Command;
import com.dorsavia.agent.files.ListFiles;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.ibus.DataListener;
import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.ibus.P2PSocketAcceptor;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.psrv.api.RmRemoteFiles;
import com.dorsavia.soa.impl.ibus.util.JsonRequestHandler;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.util.BufferedIntMap;
import com.dorsavia.util.IntMap;

import java.util.Map;

public class AgentCommands implements DataListener, P2PSocketAcceptor {

	private static final Log log = Logging.get(AgentCommands.class);

	/**
	 * Keyed by Command.getId(). Lookups pass data[off], a byte widened to int, so only ids from
	 * -128 to 127 can be reached.
	 */
	private final IntMap<Command> commands = new BufferedIntMap<>(0, 128);
	private final BusConnection bus;
	private final Agent agent;
	private final JsonRequestHandler json;

	public AgentCommands(Agent agent) {
		this.bus = agent.bus;
		this.agent = agent;
		// The JSON handler shares the agent's bus and event queue, and JSON replies go out through
		// it, not through bus.reply below.
		this.json = new JsonRequestHandler(bus, agent.getEventQueue(), "AgentCommands", JsonUtils.MAPPER);

		// Profiler commands add their own bindings to the same JSON handler.
		new ProfilerCommands(agent).bind(json);

		// Agent commands:
		addCommand(new Stop(agent));
		addCommand(new StopAll(agent));
		addCommand(new GetRunDetail(agent));
		addCommand(new GetFile(agent));
		addCommand(new GetProcessOutput(agent));
		addCommand(new GrepLogs(agent));
		addCommand(new StartStopHostMonitoring(agent));
		addCommand(new ThreadDump(agent));
		addCommand(new OnFailoverInfo(agent));
		addCommand(new GetCronTabSettings(agent));
		addCommand(new SetCronTab(agent));
		addCommand(new UploadFile(agent));
		{
			final var handler = new GetBugReportFromAgent(agent);
			json.bind("bugReportDryRun", (BugReportProcess op) -> handler.dryRun(op));
		}
		{ 
			final var handler = new HeapDumpRequestHandlerAgent(agent);
			json.bind("genHeapDump", (Map req) -> handler.exec(req));
		}
		{ 
			final var handler = new HeapDumpRequestHandlerAgent(agent);
			json.bind("getHeapDumps", (Map req) -> handler.get(req));
		}
		{ 
			final var handler = new HeapDumpRequestHandlerAgent(agent);
			json.bind("deleteHeapDump", (Map req) -> handler.delete(req));
		}
		{
			final var handler = new ListFilesRequestHandler(agent);
			json.bind("listFiles", (ListFiles req) -> handler.exec(req));
		}
		{
			final var handler = new DeleteFilesRequestHandler(agent);
			json.bind("deleteFiles", (RmRemoteFiles req) -> handler.exec(req));
		}
		{
			final var handler = new DeleteEnvRequestHandler(agent);
			json.bind("deleteEnv", (String req) -> handler.exec(req));
		}
		// The request body is ignored. The agent shuts down first, and only then does the promise
		// resolve with "OK".
		json.bind("resetConnection", (Object req) -> Promise.of(() -> {
			agent.shutdown("Reset connection requested by PSRV");
			return "OK";
		}));
		{
			var jmx = new ProcessJMXCommands(agent);
			json.bind("processDisconnectJMX", (String r) -> jmx.disconnect(r));
			json.bind("processReconnectJMX", (String r) -> jmx.reconnect(r));
			json.bind("processExecuteJMX", (String r) -> jmx.execute(r));
		}
	}

	private void addCommand(Command cmd) {
		commands.put(cmd.getId(), cmd);
	}

	/**
	 * An unknown id throws. onData only logs this, while onRequest sends it back to the caller.
	 */
	Command getCommand(final int id) {
		Command cmd = commands.get(id);
		if (cmd == null)
			throw new RuntimeException("Invalid command: " + id);
		return cmd;
	}

	@Override
	public void newSocket(final P2PSlaveSocket s) {
		// Each socket gets its own thread, so a long transfer does not block the caller of
		// newSocket. The thread is renamed after the request for diagnostics.
		new Thread("AgentCommands") {
			public void run() {
				try {
					// Only a single JSON object is read here. The chosen handler gets the same
					// socket and message and writes its answer itself.
					Map msg = new ObjectMapper().readValue(s.getInputStream(), Map.class);
					String req = (String) msg.get("req");
					setName("Agent-" + req);
					// A message without "req" gives null, and a switch on a null String throws
					// NullPointerException, which the catch below handles like any other failure.
					switch (req) {
						case "getBugReport":
							new GetBugReportFromAgent(agent).exec(s, msg);
							break;
						case "startProcess":
							new Start(agent).exec(s, msg);
							break;
						case "getFileZip":
							new GetFilesZipped(agent).exec(s, msg);
							break;
						case "getFileStream":
							new GetFileStream(agent).exec(s, msg);
							break;
						default:
							throw new IllegalArgumentException(req);
					}
				} catch (Exception e) {
					log.error(e);
					// The socket is closed only on failure. On success this method leaves it open
					// for the handler.
					Close.close(s);
				}
			}
		}.start();
	}

	@Override
	public void onPublish(int topic, byte[] data, int off, int len, boolean isCopy) {

	}

	@Override
	public void onData(int peerId, byte[] data, int off, int len, boolean isCopy) {
		try {
			// execUnshifted gets the whole buffer including the id byte, unlike query, which gets
			// the bytes after it. Catching Throwable keeps a bad message from reaching the caller.
			getCommand(data[off]).execUnshifted(data, off, len);
		} catch (Throwable t) {
			log.error(t, t);
		}
	}

	public void onRequest(int id, final int peerId, byte[] data, int off, int len, boolean isCopy) throws Exception {
		try {
			final byte datum = data[off];
			// For example, a payload starting with '{' (byte 123) goes to JSON. A payload starting
			// with byte 5 runs command 5's query on the remaining len-1 bytes. A command with id
			// 123 can therefore only be reached through onData.
			if (data[off] == '{')
				json.onRequest(id, peerId, data, off, len, isCopy);
			else {
				final byte[] resp = getCommand(datum).query(data, off + 1, len - 1);
				bus.reply(id, peerId, resp);
			}
		}
		catch (Exception ex) {
			// NonCriticalError is logged by message only, without a stack trace. Either way the
			// exception is sent back to the caller.
			if (ex instanceof NonCriticalError)
				log.error(ex.getMessage());
			else
				log.error(ex, ex);

			// send exception back to the client
			bus.replyThrowable(id, peerId, ex);
		}
	}
}
