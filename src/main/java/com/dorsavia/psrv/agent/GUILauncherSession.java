/*
 * Server-side handle for a connected GUI launcher client, offering a smaller set of the agent
 * calls: bug report streams, process output slices and the list of client runs. Requests travel
 * three ways. JSON requests go through a JsonRequestSender, stream requests over a peer socket
 * opened on the bus, and binary commands as a command id byte followed by a
 * BASerialization-encoded map. The launcher's protocol version is read once from its login data.
 */
package com.dorsavia.psrv.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.RemoteException;
import com.dorsavia.ibus.srv.ClientSession;
import com.dorsavia.io.BASerialization;
import com.dorsavia.io.Serialization;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.soa.fileslice.FileSlice;
import com.dorsavia.soa.fileslice.GetFileSlice;
import com.dorsavia.soa.fileslice.impl.CfgFileSlice;
import com.dorsavia.soa.impl.ProcessRunImpl;
import com.dorsavia.soa.impl.ibus.util.JsonRequestSender;
import com.dorsavia.soa.impl.proto.dto.ClientRuns;
import com.dorsavia.soa.impl.proto.dto.GetClientRuns;
import com.dorsavia.soa.spi.ProcessRun;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class GUILauncherSession implements RemoteAgent
{
	private static final Log log = Logging.get(GUILauncherSession.class);
	private final IBusClient bus;
	private final ClientSession session;
	/**
	 * Null when the launcher sent no protocol version; getProtocolVersion reports that as 0.
	 */
	private final Integer protocolVersion;
	/**
	 * Shared mapper that decodes ProcessRun fields by creating ProcessRunImpl instances.
	 */
	private static final ObjectMapper MAPPER = createMapper();

	public GUILauncherSession(IBusClient bus, ClientSession session)
	{
		this.bus = bus;
		this.session = session;
		this.protocolVersion = (Integer) session.getClientData("protocolVersion");
	}

	private static ObjectMapper createMapper() 
	{
		ObjectMapper mapper = new ObjectMapper();
		SimpleModule module = new SimpleModule();
		// Without this mapping the mapper could not instantiate the abstract ProcessRun type when
		// reading replies such as client runs.
		module.addAbstractTypeMapping(ProcessRun.class, ProcessRunImpl.class);
		mapper.registerModule(module);
		return mapper;
	}

	public int getProtocolVersion()
	{
		return protocolVersion == null ? 0 : protocolVersion;
	}

	@Override
	public <Q, R> Promise<R> jsonQuery(String reqType, Q request, Class<R> responseClass)
	{
		return new JsonRequestSender<Q, R>(bus, session.getId(), reqType,
				request, responseClass, MAPPER).send();
	}

	public ZipInputStream getBugReport(BugReportProcess req) throws IOException
	{
		return new ZipInputStream(sendStreamQuery("getBugReport", req
				.asConfig().toStringMap()));
	}

	/*
	 * Used to send stream oriented requests without the need to compute in
	 * advance the size of the stream. Stream content is sent until the
	 * connection is closed
	 */
	private InputStream sendStreamQuery(String req, Map params)
			throws IOException
	{
		// Mutates the caller's map by adding the request name.
		params.put("req", req);
		P2PSocket socket = bus.createSocket(session.getId(), null);
		socket.getOutputStream().write(Json.MAP.writeValueAsBytes(params));
		// Returned without extra buffering, unlike the agent session's version.
		return socket.getInputStream();
	}

	public FileSlice getProcessOutput(GetFileSlice req)
	{
		Map r = (Map) sendQuery(CSConst.REQ_GET_OUTPUT, req.toStringMap());
		return new CfgFileSlice(Configs.fromMap(r));
	}

	public Promise<ClientRuns> getRuns()
	{
		// Passes 50 to GetClientRuns and completes with the launcher's ClientRuns reply.
		return jsonQuery("getClientRuns", new GetClientRuns(50), ClientRuns.class);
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
			// Remote failures surface as their launcher-side cause; all others are rethrown
			// unchecked.
			throw ExceptUtils.rethrow(e.getCause());
		}
		catch (Exception e)
		{
			throw ExceptUtils.rethrow(e);
		}
	}

	private byte[] sendBinQuery(int cmdId, Map<?, ?> params) throws Exception
	{
		if (log.isDebugEnabled())
		{
			log.debug("Sending %s %s", CSConst.toString(cmdId), params);
		}
		// Starts at 1 KiB and doubles on overflow: a 3000-byte map fails at 1024 and 2048, then is
		// sent from a 4096-byte buffer.
		byte[] buf = new byte[1024];
		while (true)
		{
			try
			{
				buf[0] = (byte) cmdId;
				int len = 1 + BASerialization.writeObject(buf, 1, params);
				return bus.sendRequest(session.getId(), buf, 0, len);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				buf = new byte[buf.length * 2];
			}
		}
	}

}
