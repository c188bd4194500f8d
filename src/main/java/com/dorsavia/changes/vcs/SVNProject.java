/*
 * Reads module changelogs from a Subversion repository served over HTTP. Module names are scraped
 * from the directory listing page at the project URL, and each module's <name>/CHANGES file is
 * fetched and parsed with MoinParser.
 */
package com.dorsavia.changes.vcs;

import com.dorsavia.changes.ModuleChanges;
import com.dorsavia.changes.parser.MoinParser;
import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SVNProject implements VCProject {
	private static final Log  log = Logging.get(SVNProject.class);

	private final RestTool rest;
	private final Comparator<String> versionComparator;
	/**
	 * Captures the target of links ending in a slash, i.e. subdirectory entries; the required
	 * leading lowercase letter skips links such as "../".
	 */
	private static final Pattern DIR_LINK = Pattern.compile("href=\"([a-z][^\"]+)/\"");

	public SVNProject(String projectUrl, Comparator<String> versionComparator) {
		// A plain prefix test, so https URLs pass as well.
		if (!projectUrl.startsWith("http")) throw new IllegalArgumentException("Only HTTP urls are supported");
		this.rest = new RestTool(projectUrl);
		this.versionComparator = versionComparator;
	}

	public void authBasic(String user, String password) {
		rest.authBasic(user, password);
	}

	@Override
	public ModuleChanges getChanges(String name, String version, String prev) {
		String path = "/" + name + "/CHANGES";

		try {
			String s = rest.getString(path);
			ModuleChanges changes = new MoinParser(versionComparator, name, version, prev).parseChanges(s).getChanges();
			changes.setEditLink(rest.getUrl() + path);
			return changes;
		} catch (HttpException e) {
			log.warn("%s not found: %s", name, rest.getUrl() + path);
			// A 404 means the module has no CHANGES file, so only other codes are logged as
			// errors; both return null.
			if (e.getResponseCode() != 404) log.error(e);
			return null;
		}
	}

	@Override
	public Collection<String> getModuleNames() {
		String s = rest.getString("");

		ArrayList<String> res = new ArrayList<>();
		Matcher m = DIR_LINK.matcher(s);
		while (m.find()) {
			String href = m.group(1);
			if (href.contains("//")) continue;
			res.add(href);
		}

		return res;
	}
}
