/*
 * Server-side handle for one connected agent: it turns management calls such as starting or
 * stopping processes, fetching files, thread dumps, crontab and JMX requests into bus messages
 * addressed to the agent's client session. Three transports are used. Binary commands carry the
 * command id in the first byte followed by a BASerialization-encoded map, either one-way through
 * send or request/response through sendBinQuery and sendQuery. Stream requests open a peer socket
 * and write a JSON map with a "req" key. Typed JSON requests go through jsonQuery. The pid, start
 * time and JDK version come from data the agent supplied at login, and an EventQueue named after
 * the host is owned here and released by dispose.
 */
package com.dorsavia.psrv.agent;

import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.cmd.Start;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.files.ListFiles;
import com.dorsavia.agent.files.ListFilesResult;
import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.RemoteException;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.srv.ClientRef;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.io.BASerialization;
import com.dorsavia.io.IO;
import com.dorsavia.io.Serialization;
import com.dorsavia.io.StackSerializer;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.RmRemoteFiles;
import com.dorsavia.psrv.audit.AuditAction;
import com.dorsavia.psrv.profiler.Profiler;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.tools.repo.JDKUtil;
import com.dorsavia.psrv.util.JavaLauncher;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.util.Maps;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.fileslice.FileSlice;
import com.dorsavia.soa.fileslice.GetFileSlice;
import com.dorsavia.soa.fileslice.impl.CfgFileSlice;
import com.dorsavia.soa.impl.ibus.util.JsonRequestSender;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.Empty;
import com.dorsavia.util.PropertiesUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class BusAgentSession implements RemoteAgent, Disposeable
{
	private static final Log log = Logging.get(BusAgentSession.class);
	private final BusAgentManager mgr;
	/**
	 * Boxed because the agent may not have sent these values at login; the getters below turn a
	 * missing start time or pid into 0.
	 */
	private final Integer jdkVersion;
	private final Long startTime;
	private final Integer pid;
	/**
	 * Not final: launch replaces it with a fresh copy looked up from the environment.
	 */
	private Host host;
	private final ClientSession session;
	private final EventQueue executor;

	public BusAgentSession(BusAgentManager mgr, Host host, ClientSession session)
	{
		super();
		this.mgr = mgr;
		this.host = host;
		this.session = session;
		this.executor = new EventQueue("Agent-" + host.getName());
		// The casts expect Integer and Long values under these keys; a missing key leaves null,
		// while a value of another type fails here with ClassCastException.
		this.jdkVersion = (Integer) session.getClientData("jdkVersion");
		this.startTime = (Long) session.getClientData("startTime");
		this.pid = (Integer) session.getClientData("pid");
	}

	public long getStartTime()
	{
		return startTime == null ? 0l : startTime;
	}
	public int getPid()
	{
		return pid == null ? 0 : pid;
	}

	/**
	 * May return null when the agent reported no JDK version, unlike the start time and pid
	 * getters.
	 */
	public Integer getJdkVersion()
	{
		return jdkVersion;
	}

	public Promise<?> launch(final com.dorsavia.psrv.repo.Process ps, JavaLauncher launcher,
			Properties info, ActivityManager act) throws Exception
	{
		// Reloads the host by id so the Java executables and system used below come from the
		// current environment instead of the copy captured at construction.
		Environment env = mgr.srv.getEnvironment();
		host = env.getHostById(host.getId(), true);
		// The audit entry is written before anything is sent, so it is recorded even if the start
		// later fails.
		mgr.srv.boot.auditCurrentUser(AuditAction.START_PROCESS, ps.getId());
		Map<String, Object> cmd = LauncherBuilder.createCommand(launcher,
				mgr.srv, info);
		cmd.put("processId", ps.getId());
		cmd.put("cleanDir", ps.getCleanDir());
		cmd.put("runId", mgr.getPersist().nextRunId(ps.getId()));
		cmd.put("processEnvInfo",
				LauncherBuilder.createProcessEnvInfo(ps, env));
		cmd.put("environmentVar", ps.getEnvironmentVars());
		int jdkVersion = ps.getJdkVersion(env);
		cmd.put("jdkVersion", jdkVersion);
		cmd.put("logging", LauncherBuilder.toLoggingProps(ps, env));
		if (ps.getCustomRunDir() != null)
		{
			cmd.put("customRunDir", ps.getCustomRunDir());
		}
		// jdkToolVersion is only added when the executable for the requested JDK is the host's
		// default executable; a host with a separate path for that JDK gets no tool version.
		String javaExe = host.getJavaExecutable(jdkVersion);
		if (Objects.equals(javaExe, host.getJavaExecutable()))
		{
			cmd.put("jdkToolVersion", JDKUtil.getCompatibleJDK(mgr.srv.web
					.getTools(), host.getSystem(), jdkVersion));
		}
		// The custom executable overrides javaExe only after the tool-version check, so that check
		// compares the host's executables and never the custom one.
		if (ps.getCustomExec() != null)
		{
			javaExe = ps.getCustomExec();
		}

		cmd.put("javaExe", javaExe);
		LauncherBuilder.addExtraLibs(cmd, mgr.srv, ps);
		// Container processes also get an auth token valid until now plus the environment's token
		// time; with a token time of 60000 added to currentTimeMillis the expiry is one minute
		// after launch.
		if (ps.getType().isContainer())
		{
			long expiry = System.currentTimeMillis()
					+ env.getSettings().getAuthTokenTime();
			// This local shadows the field and reloads the host again for token generation.
			Host host = env.getHostById(this.host.getId(), true);
			cmd.put("authToken", mgr.srv.getContext().generateAuthToken(ps.getId(),host, expiry));
		}

		// The start command goes over a stream socket; the returned promise completes once the
		// agent signals success or the stream ends.
		return waitForProcessStart(ps.getId(), act,
				sendStreamQuery("startProcess", cmd));
	}

	public Promise<?> waitForProcessStart(String id, ActivityManager act,
			InputStream in)
	{
		// Reads progress steps and errors sent by the agent until the end of the start sequence
		return Promise.applyAsync(r ->
		{
			// Each call starts its own thread named Starting-<id>, so a read that blocks on the
			// agent stream holds only that thread.
			new Thread(r, "Starting-" + id).start();
		}, () ->
		{
			// A stream cut in the middle of an item raises EOFException, which is treated like a
			// normal end rather than an error.
			try
			{
				while (true)
				{
					// Each item begins with a one-byte tag; -1 (end of stream) and ITEM_SUCCESS
					// both end the loop normally.
					int b = in.read();
					if (b == -1 || b == Start.ITEM_SUCCESS)
					{
						break;
					}
					// Tags other than progress and error are skipped without reading any payload.
					switch (b)
					{
					case Start.ITEM_PROGRESS:
						// A progress item carries the current step, the step count and a message,
						// read in that order and forwarded to the activity manager.
						int cur = IO.readInt(in);
						int max = IO.readInt(in);
						String msg = IO.readString(in);
						act.step(cur, max, msg);
						break;
					case Start.ITEM_ERROR:
						Throwable error = new StackSerializer()
								.deserialize(in);
						// Rethrows the agent's exception unchecked, so the task ends with that
						// error; the finally block still closes the stream.
						ExceptUtils.throwAsUnchecked(error);
						break;
					}
				}
			}
			catch (EOFException ignored)
			{
			}
			finally
			{
				in.close();
			}
			return null;
		});
	}

	public void startHostMonitoring(long period)
	{
		try
		{
			// Monitoring is started with a one-way command, and a send failure is only logged, so
			// callers never see it.
			send(CSConst.CMD_START_STOP_MONITOR, Maps.mapify("action", "start",
					"period", period));
		}
		catch (Exception e)
		{
			log.error(e);
		}
	}

	public void stop(String processId, boolean dryRun)
	{
		// Audited before sending; unlike stopAll, a failing stop query reaches the caller as an
		// unchecked exception.
		mgr.srv.boot.auditCurrentUser(AuditAction.STOP_PROCESS, processId);
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("processId", processId);
		cmd.put("dryRun", dryRun);
		sendQuery(CSConst.CMD_STOP, cmd);
	}

	public void stopAll()
	{
		mgr.srv.boot.auditCurrentUser(AuditAction.STOP_ALL, null);
		try
		{
			sendQuery(CSConst.CMD_STOP_ALL, new HashMap<>());
		}
		catch (Exception e)
		{
			log.error(e, e);
		}
	}

	private void send(int cmdId, Map<String, ?> params) throws IOException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Sending %s %s", CSConst.toString(cmdId), params);
		}
		// The buffer starts at 64 KiB and doubles each time the encoded map overflows it: a
		// 100000-byte map fails at 65536, then fits at 131072 and is sent.
		byte[] buf = new byte[65536];
		while (true)
		{
			try
			{
				// Byte 0 is the command id and the encoded map follows from offset 1, so the
				// packet length is the encoded size plus one.
				buf[0] = (byte) cmdId;
				int len = 1 + BASerialization.writeObject(buf, 1, params);
				// The packet is handed to the session with no reply awaited, which is why send
				// returns nothing.
				session.recv(Header.peer(0, session.getId()), buf, 0, len,
						true);
				return;
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				buf = new byte[buf.length * 2];
			}
		}
	}

	private Object sendQuery(int cmdId, Map<?, ?> params)
	{
		try
		{
			return Serialization
					.deserialize(new ByteArrayInputStream(sendBinQuery(cmdId,
							params)));
		}
		catch (RemoteException e)
		{
			// A RemoteException is unwrapped so callers see the agent-side cause; every other
			// failure is rethrown unchecked as well.
			throw ExceptUtils.rethrow(e.getCause());
		}
		catch (Exception e)
		{
			throw ExceptUtils.rethrow(e);
		}
	}

	/*
	 * Used to send stream oriented requests without the need to compute in
	 * advance the size of the stream. Stream content is sent until the
	 * connection is closed
	 */
	private InputStream sendStreamQuery(String req, Map params)
			throws IOException
	{
		// Adds the request name into the caller's map, so the map passed in is modified.
		params.put("req", req);
		P2PSocket socket = mgr.bus.createSocket(session.getId(), null);
		socket.getOutputStream().write(Json.MAP.writeValueAsBytes(params));
		// Wrapped in a 64 KiB buffer because callers such as waitForProcessStart read it one byte
		// at a time.
		return new BufferedInputStream(socket.getInputStream(), 65536);
	}

	private byte[] sendBinQuery(int cmdId, Map<?, ?> params) throws Exception
	{
		if (log.isDebugEnabled())
		{
			log.debug("Sending %s %s", CSConst.toString(cmdId), params);
		}
		// Same growth rule as send, but the bytes go out as a bus request and the agent's reply
		// bytes are returned.
		byte[] buf = new byte[65536];
		while (true)
		{
			try
			{
				buf[0] = (byte) cmdId;
				int len = 1 + BASerialization.writeObject(buf, 1, params);
				return mgr.bus.sendRequest(session.getId(), buf, 0, len);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				buf = new byte[buf.length * 2];
			}
		}
	}

	public String getRun(String processId, int runId)
	{
		// The reply is cast to String; any other reply type fails with ClassCastException.
		return (String) sendQuery(CSConst.REQ_GET_RUN, PropertiesUtils.create(
				"processId", processId, "runId", runId));
	}

	public Host getHost()
	{
		return host;
	}

	public InputStream getFileStream(String processId, String path, int runId)
			throws IOException
	{
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("processId", processId);
		cmd.put("path", path);
		cmd.put("runId", runId);

		try
		{
			// GZIPInputStream reads the gzip header in its constructor, so an agent that sends
			// nothing raises EOFException here, which is answered with a stream over
			// Empty.BYTE_ARRAY.
			return new GZIPInputStream(sendStreamQuery("getFileStream",
					cmd));
		}
		catch (EOFException e)
		{
			// No data
			return new ByteArrayInputStream(Empty.BYTE_ARRAY);
		}
	}

	public byte[] getFile(String processId, String path, int runId)
	{
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("processId", processId);
		cmd.put("path", path);
		cmd.put("runId", runId);

		// getFile and tailFile share REQ_GET_FILE; this one sends runId, while tailFile sends tail
		// in its place.
		return (byte[]) sendQuery(CSConst.REQ_GET_FILE, cmd);
	}

	public byte[] tailFile(String processId, String path, int tail)
	{
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("processId", processId);
		cmd.put("path", path);
		cmd.put("tail", tail);

		return (byte[]) sendQuery(CSConst.REQ_GET_FILE, cmd);
	}

	public byte[] grepLogs(String processId, int runId, String pattern)
	{
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("processId", processId);
		cmd.put("runId", runId);
		cmd.put("pattern", pattern);

		return (byte[]) sendQuery(CSConst.REQ_GREP_LOGS, cmd);
	}

	public FileSlice getProcessOutput(GetFileSlice cfg)
	{
		// The slice request travels as a string map, and the reply map is rebuilt into a file
		// slice through a config.
		Map resp = (Map) sendQuery(CSConst.REQ_GET_OUTPUT, cfg
				.toStringMap());
		return new CfgFileSlice(Configs.fromMap(resp));
	}

	public ZipInputStream getBugReport(BugReportProcess req) throws IOException
	{
		// Nothing is read from the agent's stream until the caller consumes zip entries.
		return new ZipInputStream(sendStreamQuery("getBugReport", req
				.asConfig().toStringMap()));
	}

	public java.io.InputStream getFilesZipped(Map<String, Object> req)
			throws IOException
	{
		return sendStreamQuery("getFileZip", req);
	}

	public Object dumpThreads(String processId, boolean isAgent)
	{
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("processId", processId);
		cmd.put("isAgent", isAgent);
		return sendQuery(CSConst.CMD_THREAD_DUMP, cmd);
	}

	public Promise<RmRemoteFiles.Response> deleteFiles(RmRemoteFiles req)
	{
		return jsonQuery("deleteFiles", req, RmRemoteFiles.Response.class);
	}

	public void sendFailover(FailoverInfo failoverInfo)
	{
		try
		{
			// Failover info is sent as XML text in a one-way command; errors are logged with the
			// session and not rethrown.
			send(CSConst.CMD_FAILOVER_INFO, Maps.mapify("failover", FailoverInfo
					.toXML(failoverInfo)));
		}
		catch (IOException e)
		{
			log.error("Error while sending failover info to " + session, e);
		}
	}

	public Map<String, Object> getCrontabSettings()
	{
		return (Map) sendQuery(CSConst.CMD_GET_CRONTAB, new HashMap<>());
	}

	public String setCronTab(String data)
	{
		return (String) sendQuery(CSConst.CMD_SET_CRONTAB, Maps.mapify(
				"data", data));
	}

	public ClientRef getSession()
	{
		return session;
	}

	public void uploadProcessFile(String processId, String path, byte[] data)
	{
		Map<String, Object> cmd = new HashMap<>();
		cmd.put("processId", processId);
		cmd.put("path", path);
		cmd.put("data", data);

		sendQuery(CSConst.CMD_UPLOAD_FILE, cmd);
	}

	public Profiler getProfiler()
	{
		// Each call creates a new profiler wrapping this session.
		return new RemoteAgentProfiler(this);
	}

	@Override
	public <Q, R> Promise<R> jsonQuery(String reqType, Q request,
			Class<R> responseClass)
	{
		// Uses the shared JsonUtils mapper, while GUILauncherSession supplies its own.
		return new JsonRequestSender<Q, R>(mgr.bus, session.getId(), reqType,
				request, responseClass, JsonUtils.MAPPER).send();
	}

	public Collection<String> listFiles(String processId, String dir)
			throws Exception
	{
		Promise<ListFilesResult> files = jsonQuery("listFiles", new ListFiles(
				processId, dir), ListFilesResult.class);
		// Blocks on the agent's listing with a limit of 30000 before returning the file names.
		return files.get(30000l).files;
	}

	public void deleteEnv(String env) throws Exception
	{
		log.info("Deleting env %s on agent %s", env, host);
		// Waits with the same 30000 limit; the String reply is discarded, so only a failure
		// matters.
		jsonQuery("deleteEnv", env, String.class).get(30000l);
	}

	public void resetConnection()
	{
		// The promise is dropped, so the reset is not awaited and its failures are not seen here.
		jsonQuery("resetConnection", "", String.class);
	}

	public Promise<String> disconnectJMX(String processId)
	{
		return jsonQuery("processDisconnectJMX", processId, String.class);
	}

	public Promise<String> connectJMX(String processId)
	{
		return jsonQuery("processReconnectJMX", processId, String.class);
	}

	public Promise<String> executeJMX(String processId, String params)
	{
		return jsonQuery("processExecuteJMX", params, String.class);
	}

	public EventQueue getExecutor()
	{
		return executor;
	}

	@Override
	public void dispose()
	{
		// Only the event queue is released; the client session is left as is.
		executor.dispose();
	}

	public AgentStatus getStatus()
	{
		// Always reports connected, with 0 for a pid or start time the agent did not send.
		return new AgentStatus(host.getId(), getPid(),
				HostStatus.connected, getStartTime());
	}
}
