/*
 * Streams one file from the agent over a peer socket, gzip-compressed, after resolving the
 * requested path for a process and run through GetFile.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public class GetFileStream {
	private final static Log log = Logging.get(GetFileStream.class);
	private final Agent agent;

	public GetFileStream(Agent agent) {
		this.agent = agent;
	}

	public void exec(P2PSlaveSocket s, Map<String, ?> map) throws Exception {
		String path = (String) map.get("path");
		String processId = (String) map.get("processId");
		Integer runId = (Integer) map.get("runId");

		Path file = new GetFile(agent).resolveFile(path, processId, runId);

		log.info("Downloading file %s from %s as a stream", file, processId);
		try (InputStream in = Files.newInputStream(file.toFile().toPath());
			GZIPOutputStream out = new GZIPOutputStream(new BufferedOutputStream(s.getOutputStream())) {
				{
					// The anonymous subclass sets the protected deflater to its fastest level,
					// trading compression ratio for speed.
					def.setLevel(Deflater.BEST_SPEED);
				}
			}) {
			Utils.pipe(in, out, true);
		}
		finally {
			// The socket is closed even when opening the file or piping fails, so the receiver
			// sees the stream end.
			s.close();
		}
	}
}
