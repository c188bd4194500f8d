/*
 * Turns a JVM command line into a semicolon-separated CSV of its classpath dependencies. The value
 * after "-classpath" is split on the platform path separator, jar entries are parsed into
 * dependencies from their directory layout and file name, and each recognised one becomes a padded
 * row with its position.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ClasspathUtil {
	private static final Log log = Logging.get(ClasspathUtil.class);
	/**
	 * Group 2 is the revision: digits, a dot, then anything, so "guava-31.1-jre.jar" gives
	 * "31.1-jre" after the greedy first group backtracks past "-jre".
	 */
	private static final Pattern VER = Pattern.compile("(.*)-([0-9]+\\..*)\\.jar");

	public static String cmdLineToCSV(List<String> cmdline) {
		int pos = cmdline.indexOf("-classpath");
		if(pos==-1)
			return "Class path not found in command line.";
		// Positions are assigned before sorting, so the position column keeps classpath order
		// while rows are ordered by their padded text, meaning org then name; jars that could not
		// be parsed are filtered out earlier and take no number.
		AtomicInteger counter = new AtomicInteger();
		return "org;name;revision;path;position\n" +
			toDeps(cmdline.get(pos+1).split(File.pathSeparator))
			.map(dep -> toCSVRow(dep, counter.incrementAndGet()))
				.sorted()
			.collect(Collectors.joining("\n"));
	}

	private static String toCSVRow(Dependency dep, int position) {
		return String.format("%-30s;%-30s;%-20s;%s;%d",
				dep.getOrg(), dep.getName(), dep.getRevision(), dep.getPath(), position);
	}

	public static Stream<Dependency> toDeps(String[] jars) {
		return Stream.of(jars)
			.filter(s -> s.endsWith(".jar"))
			.map(ClasspathUtil::toDep)
			.filter(Objects::nonNull);
	}

	// Expects a repository layout where org and module name sit 5 and 4 segments from the end
	private static Dependency toDep(String path) {
		boolean isWin = path.contains("\\");
		// A backslash anywhere marks a Windows path; runs of separators are collapsed so empty
		// segments do not shift the counts.
		String[] tok = path.split(isWin ? "\\\\+" : "/+");
		String jar = tok[tok.length-1];
		Matcher m = VER.matcher(jar);
		// For "/repo/org.x/mod/1.0/jars/mod-1.0.jar" this yields org "org.x", name "mod" and
		// revision "1.0".
		if(m.matches() && tok.length >= 5) {
			String org = tok[tok.length-5];
			String name = tok[tok.length-4];
			String rev = m.group(2);
			CfgDependency dep = new CfgDependency(org, name, rev);
			dep.setPath(path);
			return dep;
		} else {
			log.warn("Could not extract dependency from "+path);
			return null;
		}
	}
}
