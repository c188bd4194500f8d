/*
 * Picks the next run number by scanning a directory for files named run-N.json and returning one
 * more than the largest N, or 1 if none exist.
 */
package com.dorsavia.launchutils;

import java.nio.file.Path;

public class RunInfoHelper {

	private static final String REGEX = "run-(\\d+)\\.json";

	private final Path infoDir;

	public RunInfoHelper(Path infoDir) {
		this.infoDir = infoDir;
		infoDir.toFile().mkdirs();
	}

	public int getNewRunId() {
		int max = 1;
		// Null if the directory can't be listed; run-3.json and run-7.json give 8.
		final String[] files = infoDir.toFile().list();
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

}
