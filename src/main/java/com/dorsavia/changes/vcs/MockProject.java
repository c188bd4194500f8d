/*
 * Serves changelogs held in memory, keyed by module name, and parses them with the parser for the
 * format chosen at construction. loadChangesFromResource registers a module's text and adds it to
 * getModuleNames; a module never loaded parses as empty text.
 */
package com.dorsavia.changes.vcs;

import com.dorsavia.changes.ModuleChanges;
import com.dorsavia.changes.OrgInfo;
import com.dorsavia.changes.parser.AbstractChangesParser;
import com.dorsavia.changes.parser.MDParser;
import com.dorsavia.changes.parser.MoinParser;
import com.dorsavia.io.Files;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MockProject implements VCProject {
	private final Comparator<String> versionComparator;
	private final OrgInfo.ChangelogFormat format;
	private final Map<String, String> changeLogs = new HashMap<>();
	private final Collection<String> moduleNames = new HashSet<>();

	public MockProject(Comparator<String> versionComparator, OrgInfo.ChangelogFormat format) {
		this.versionComparator = versionComparator;
		this.format = format;
	}

	@Override
	public ModuleChanges getChanges(String name, String version, String prev) {
		// A fresh parser per call, since a parser handles only one text.
		AbstractChangesParser parser = getParser(name, version, prev);
		parser.parseChanges(getChangelog(name));
		return parser.getChanges();
	}

	private AbstractChangesParser getParser(String name, String version, String prev) {
		switch (format) {
			case MOINMOIN: return new MoinParser(versionComparator, name, version, prev);
			case MARKDOWN: return new MDParser(versionComparator, name, version, prev);
			default: throw new IllegalArgumentException("Unknown format: " + format);
		}
	}

	private String getChangelog(String name) {
		String log = changeLogs.get(name);
		// An unknown module gives a ModuleChanges with no versions rather than null.
		return log == null ? "" : log;
	}

	@Override
	public Collection<String> getModuleNames() {
		// Returns the live set, so callers see modules loaded later.
		return moduleNames;
	}

	public void loadChangesFromResource(String moduleName, String path) throws IOException {
		// Decodes the loaded bytes with the platform default charset; loading the same module
		// again replaces its text.
		changeLogs.put(moduleName, new String(Files.load(path)));
		moduleNames.add(moduleName);
	}
}
