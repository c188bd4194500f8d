/*
 * Serves sockets that agents open toward this server, each on a new thread. The first JSON object
 * read from a socket is a map whose "req" value picks the handler that downloads a jar or a tool
 * over that same socket. The thread is renamed after the request. Any failure, including an
 * unknown request, is logged and closes the socket; on success the handler keeps responsibility
 * for the socket.
 */
package com.dorsavia.psrv.agent;

import com.fasterxml.jackson.databind.ObjectReader;
import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.ibus.P2PSocketAcceptor;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.handler.DownloadJar;
import com.dorsavia.psrv.agent.handler.DownloadTool;
import com.dorsavia.psrv.util.Json;

import java.util.Map;

public class BusAgentSocketAcceptor implements P2PSocketAcceptor
{
	private static final Log log = Logging
			.get(BusAgentSocketAcceptor.class);
	private static final ObjectReader mapReader = Json.MAP
			.readerFor(Map.class);
	private final DownloadJar downloadJar;
	private final DownloadTool downloadTool;

	public BusAgentSocketAcceptor(ProcessServer srv)
	{
		downloadJar = new DownloadJar(srv);
		downloadTool = new DownloadTool(srv);
	}

	@Override
	public void newSocket(final P2PSlaveSocket s)
	{
		new Thread("AgentSocket")
		{
			@Override
			public void run()
			{
				try
				{
					Map<String, String> msg = mapReader.readValue(s
							.getInputStream());
					String req = msg.get("req");
					setName("AgentSocket-" + req);
					// A missing "req" also lands in the catch, since switching on a null String
					// throws NullPointerException.
					switch (req)
					{
					case "downloadJar":
						downloadJar.exec(s, msg);
						break;
					case "downloadTool":
						downloadTool.exec(s, msg);
						break;
					default:
						throw new IllegalArgumentException(req);
					}
				}
				catch (Exception e)
				{
					log.error(e);
					Close.close(s);
				}
			}
		}.start();
	}
}
