/*
 * Stores one JSON record per process run, named run-<id>.json, under runs/<processId> below a run
 * directory. getNewRunInfo builds a record in memory with the next id, the current time and the
 * classpath; it reaches disk only through persist, so two calls before persisting give the same
 * id. getRuns reads ids from file names, newest first, and loads each through the shared
 * ObjectMapper.
 */
package com.dorsavia.soa.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ProcessRunImpl;
import com.dorsavia.soa.spi.ProcessRun;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

public class RunInfoManager {
	private static final Log log = Logging.get(RunInfoManager.class);

	/**
	 * Group 1 captures the numeric id; the pattern both recognises run files and extracts the id.
	 */
	private static final String REGEX = "run-(\\d+)\\.json";
	private final File infoDir;
	private final String processId;
	private final ObjectMapper mapper;

	public RunInfoManager(Path runDir, String processId, ObjectMapper mapper) {
		this.processId = processId;
		this.mapper = mapper;

		infoDir = runDir.resolve("runs").resolve(processId).toFile();
		// mkdirs returns false when the directory already exists, so only a path that is still not
		// a directory afterwards is an error.
		if (!infoDir.mkdirs() && !infoDir.isDirectory()) {
			throw new IllegalStateException("Could not create dir " + infoDir);
		}
	}

	private int getNewRunId() {
		// Starts at 1 and moves past the highest existing id, so with run-1.json and run-3.json
		// present the result is 4; gaps are never reused.
		int max = 1;
		String[] files = infoDir.list();
		if (files != null) {
			for (String file : files) {
				if (file.matches(REGEX)) {
					int id = Integer.parseInt(file.replaceAll(REGEX, "$1"));
					if (id >= max) {
						max = id + 1;
					}
				}
			}
		}
		return max;
	}

	private File getRunFile(int id) {
		return new File(infoDir, "run-" + id + ".json");
	}

	public ProcessRun getNewRunInfo() {
		return getNewRunInfo(getNewRunId());
	}

	public ProcessRun getNewRunInfo(int id) {
		// Refuses an id whose file is already on disk.
		if (getRunFile(id).exists()) {
			throw new IllegalArgumentException("Run ID " + id + " already exists");
		}
		ProcessRunImpl runInfo = new ProcessRunImpl(id, this.processId, System.currentTimeMillis());
		runInfo.setClassPath(getClassPath());
		return runInfo;
	}

	private static String getClassPath() {
		String prop = System.getProperty("java.class.path");
		String[] cp = prop.split(File.pathSeparator);
		// A single entry containing "classpath", such as a classpath-only jar, means the real list
		// is in a manifest; otherwise the property is used as is.
		if (cp.length == 1 && cp[0].contains("classpath")) {
			return readClassPath();
		} else {
			return prop;
		}
	}

	private static String readClassPath()  {
		try {
			for (Enumeration<URL> resources = RunInfoManager.class.getClassLoader().getResources("META-INF/MANIFEST.MF"); resources.hasMoreElements();) {
				Manifest manifest;
				try (InputStream in = resources.nextElement().openStream()) {
					manifest = new Manifest(in);
				}
				// extracting and preparing attributes
				String cp = manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
				if (cp != null) {
					return sanitizeClassPath(cp);
				}
			}
		} catch (IOException e) {
			log.error(e);
		}
		return null;
	}


	// turns a space-separated list of "file:" URLs into a colon-separated path list
	public static String sanitizeClassPath(String cp) {
		// For example "file:/a.jar file:/b.jar" becomes "file:/a.jar;/b.jar", then
		// "/a.jar;/b.jar", then "/a.jar:/b.jar"; every other colon is removed in the third step.
		return cp.replace(" file:", ";").replace("file:", "")
				.replace(":", "")
				.replace(";", ":");
	}

	public void persist(ProcessRun info) {
		try {
			mapper.writeValue(getRunFile(info.getId()), info);
		} catch (IOException e) {
			throw ExceptUtils.rethrow(e);
		}
	}

	private Collection<Integer> getRunIds(int maxHits) {
		List<Integer> res = new ArrayList<>();
		String[] files = infoDir.list();
		if (files != null) {
			for (String file : files) {
				if (file.matches(REGEX)) {
					String id = file.replaceAll(REGEX, "$1");
					res.add(Integer.parseInt(id));
				}
			}
		}
		// Sorting then reversing puts the highest, newest id first; a maxHits of zero or less
		// keeps every id.
		Collections.sort(res);
		Collections.reverse(res);
		if (maxHits > 0 && res.size() > maxHits) {
			res = res.subList(0, maxHits);
		}
		return res;
	}

	public Collection<ProcessRun> getRuns(int maxHits) {
		return  getRunIds(maxHits).stream().map(this::load).collect(Collectors.toList());
	}

	public ProcessRun load(int id) {
		try {
			return mapper.readValue(getRunFile(id), ProcessRunImpl.class);
		} catch (IOException e) {
			throw ExceptUtils.rethrow(e);
		}
	}
}
