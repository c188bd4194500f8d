/*
 * Answers a get-file command. The request map supplies path, processId, and optional runId and
 * tail. The path is URL-decoded, given a root directory, and passed to SandBoxedFiles.safeAccess.
 * The result is returned as bytes: the whole file, or its last tail lines joined by newlines.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.LocalRunInfo;
import com.dorsavia.agent.cmd.dto.FileInfo;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.io.Files;
import com.dorsavia.util.zip.SandBoxedFiles;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

public class GetFile extends Command<Agent> {

	public GetFile(Agent agent) {
		super(agent, "GET_FILE", CSConst.REQ_GET_FILE);
	}

	@Override
	protected byte[] query0(Object req) throws IOException {
		Map<String, ?> map = (Map<String, ?>) req;
		String path = (String) map.get("path");
		String processId = (String) map.get("processId");
		Integer tail = (Integer) map.get("tail");
		Integer runId = (Integer) map.get("runId");

		Path file = resolveFile(path, processId, runId);

		if (tail == null) {
			return Files.load(file.toString());
		}
		else {
			// Try-with-resources closes the line stream, which releases the open file. getBytes
			// uses the platform default charset.
			try (Stream<String> lines = java.nio.file.Files.lines(file)) {
				return lines.collect(GrepLogs.joinLastN(tail, "\n")).getBytes();
			}
		}
	}

	public Path resolveFile(String path, String processId, Integer runId) throws IOException {
		File logDir = null;
		File runDir = null;
		// Run info is read only when a runId is given. The run's log dir replaces the process log
		// dir only if it is absolute, while runDir is set whenever the run is known.
		if (runId != null) {
			LocalRunInfo runInfo = parent.getRunInfo(processId, runId);
			if (runInfo != null) {
				FileInfo logDirInfo = runInfo.getLogDir();
				if (logDirInfo.absolute)
					logDir = logDirInfo.toFile();
				runDir = runInfo.runDir.toFile();
			}
		}
		// Falls back to the process log dir when there is no runId, the run is unknown, or its log
		// dir is relative.
		if (logDir == null)
			logDir = parent.getProcessLogDir(processId, false);
		// URLDecoder turns %XX sequences and '+' into characters, so "app%20out.log" and
		// "app+out.log" both become "app out.log".
		return checkFile(processId, runDir, logDir, URLDecoder.decode(path, "UTF-8"));
	}

	/**
	 * Try to access a file in order of importance. If a file is not found in all of them, fallback to process dir.
	 */
	private Path checkFile(String processId, File runDir, File logDir, String pathStr) {
		Path root;
		Path path = Paths.get(pathStr);
		// Path.startsWith compares whole name elements, so /data/logs2/a.log does not start with
		// /data/logs.
		if (logDir != null && path.startsWith(logDir.getAbsolutePath()) && path.toFile().exists()) {
			root = logDir.toPath();
		}
		else if (runDir != null && path.startsWith(runDir.getAbsolutePath()) && path.toFile().exists()) {
			root = runDir.toPath();
		}
		else if (runDir != null && path.getName(0).toString().equals("run")) {
			root = runDir.toPath();
			pathStr = root.resolve(path.subpath(1, path.getNameCount())).toString();
		}
		else {
			// Last resort: root is <processDir>/<processId>, and pathStr is passed on unchanged.
			root = Paths.get(parent.getProcessDir().getAbsolutePath(), processId);
		}

		return SandBoxedFiles.safeAccess(root, pathStr);
	}

}
