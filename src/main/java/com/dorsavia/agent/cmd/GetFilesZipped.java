/*
 * Zips the files of a process's run directory that match a list of glob patterns and writes the
 * archive straight to a peer socket. Each pattern is split into directory steps and a final glob,
 * matches are collected per pattern, duplicates across patterns are dropped, and entries are named
 * by their path relative to the run directory.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.zip.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class GetFilesZipped {
    private final static Log log = Logging.get(GetFilesZipped.class);

    private final Agent agent;

    public GetFilesZipped(Agent agent) {
        this.agent = agent;
    }

    public void exec(P2PSlaveSocket s, Map<String, ?> map) throws Exception {
        Zipper zip = new Zipper(new BufferedOutputStream(s.getOutputStream()));
        String processId = (String) map.get("processId");
        @SuppressWarnings("unchecked")
		List<String> patterns = (List<String>) map.get("patterns");
        Path root = agent.getProcessPath(processId).resolve("run");
        log.info("Got request to download %s files: %s", processId, patterns);
        // The stream is lazy, so patterns are resolved only while the zip is written inside the
        // try block below; distinct drops a file matched by two patterns.
        Stream<Path> files = patterns.stream().flatMap(p -> resolve(root, p)).distinct();
        zip.setLevel(4);
        try {
            files.forEach(path -> {
                try {
                    // Entry names use forward slashes whatever the platform separator, e.g.
                    // logs\a.txt on Windows becomes logs/a.txt.
                    zip.addFile(root.relativize(path).toString().replace(File.separator, "/"), path);
                } catch (IOException e) {
                    log.error(e);
                    throw ExceptUtils.rethrow(e);
                }
            });
        }
        finally {
            zip.close();
        }
    }

	private Stream<Path> resolve(Path root, String pattern) {
		// directory part of the pattern must stay below the original root
		Path base = root;
		while (pattern.contains("/")) {
			int pos = pattern.indexOf('/');
			String dir = pattern.substring(0, pos);
			root = root.resolve(dir);
			if (!root.toFile().exists()) {
				return Stream.empty();
			}
			pattern = pattern.substring(pos + 1);
		}
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(root, pattern)) {
			List<Path> paths = new ArrayList<>();
			for (Path path : ds) {
				// Any match outside the original root aborts the whole request instead of being
				// skipped.
				if (!FileUtil.isUnder(path, base)) {
					throw new IllegalArgumentException("Invalid access");
				}
				paths.add(path);
				log.info("Found file: %s", path);
			}
			return paths.stream();
		}
		catch (IOException e) {
			throw ExceptUtils.rethrow(e);
		}
	}
}
