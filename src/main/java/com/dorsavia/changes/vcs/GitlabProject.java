/*
 * Reads module changelogs from a GitLab project over its REST v4 API. The project id and group are
 * found lazily by a project search on the first getProjectId call, or given up front with
 * setProjectInfo. After a failed lookup, getChanges returns null and getModuleNames an empty set
 * without further requests. Modules are top-level repository directories, and each one's
 * changes/<name>/CHANGES.md on master is parsed with MDParser.
 */
package com.dorsavia.changes.vcs;

import com.dorsavia.changes.ModuleChanges;
import com.dorsavia.changes.parser.MDParser;
import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class GitlabProject implements VCProject {
	private static final Log log = Logging.get(GitlabProject.class);
	/**
	 * Top-level directories with these names are not reported as modules.
	 */
	private static final Set<String> IGNORED_PATHS = new HashSet<>(Arrays.asList("gradle"));

	private final String org;
	private final RestTool rest;
	/**
	 * 0 means not yet resolved and -1 that resolution failed; any other value is used as the
	 * GitLab id.
	 */
	private int projectId = 0;
	private final Comparator<String> versionComparator;
	private String group;

	public GitlabProject(String serverUrl, String org, Comparator<String> versionComparator) {
		this.org = org;
		this.rest = new RestTool(serverUrl);
		this.versionComparator = versionComparator;
	}

	public void setAccessToken(String token) {
		// GitLab reads a personal access token from this header; set it before the first request
		// that needs it.
		rest.addHeader("PRIVATE-TOKEN", token);
	}

	@Override
	public ModuleChanges getChanges(String name, String version, String prev) {
		int id = getProjectId();
		//noinspection Duplicates
		if (id != -1) {
			try {
				// %2F is the URL-encoded slash the files endpoint expects within a file path, so
				// this fetches changes/<name>/CHANGES.md.
				String s = rest.getString("/api/v4/projects/" + id + "/repository/files/changes%2F" + name + "%2FCHANGES.md/raw?ref=master");
				ModuleChanges changes = new MDParser(versionComparator, name, version, prev).parseChanges(s).getChanges();
				changes.setEditLink(rest.getUrl() + "/" + group + "/" + org + "/edit/master/changes/" + name + "/CHANGES.md");
				return changes;
			} catch (HttpException e) {
				log.warn("%s/CHANGES.md not found: %s", name, e);
				// A 404 only means the module has no changelog, so just other codes are logged as
				// errors; both return null.
				if (e.getResponseCode() != 404) log.error(e);
				return null;
			}
		} else
			return null;
	}

	@Override
	public Collection<String> getModuleNames() {
		int id = getProjectId();
		if (id == -1) return new HashSet<>();
		List<Map<String, Object>> list = rest.getList("/api/v4/projects/" + id + "/repository/tree");
		// Keeps directory entries only, then drops names starting with a dot and the ignored
		// names.
		return list.stream().filter(i -> "tree".equals(i.get("type")))
				.map(i -> (String) i.get("path"))
				.filter(path -> !path.startsWith("."))
				.filter(path -> !IGNORED_PATHS.contains(path))
				.collect(Collectors.toList());
	}

	public boolean isFullyResolved() {
		return projectId > 0 && group != null;
	}

	public int getProjectId() {
		if (projectId == 0) resolve();
		return projectId;
	}

	private String getGroup(Map<String, Object> map) {
		String path = (String) map.get("path_with_namespace");
		// Takes the first path segment, so "fmk/tools" gives "fmk".
		return path.split("/")[0];
	}

	private boolean isValidGroup(Map<String, Object> m) {
		String s = getGroup(m).toLowerCase();
		// Limits search hits to namespaces whose lowercased name contains fmk, hmm or devel, or
		// starts with customer-.
		return s.contains("fmk") || s.contains("hmm") || s.contains("devel") || s.startsWith("customer-");
	}

	public String getGroup() {
		return group;
	}

	public void resolve() {
		log.info("Looking for %s project ID", org);
		try {
			// The search matches loosely, so hits are narrowed to an exact name in an accepted
			// group; if several remain, findAny takes any one.
			List<Map<String, Object>> list = rest.getList("/api/v4/projects?search=" + org);
			Optional<Map<String, Object>> any =
					list.stream()
							.filter(m -> org.equals(m.get("name")))
							.filter(this::isValidGroup)
							.findAny();
			if (any.isPresent()) {
				Map<String, Object> map = any.get();
				projectId = (Integer) map.get("id");
				group = getGroup(map);
				log.info("Found %s", projectId);
			} else {
				log.warn("Could not get project ID for %s", org);
				projectId = -1;
			}
		} catch (Exception e) {
			log.warn("%s not found: %s", org, e);
			projectId = -1;
		}
	}

	public void setProjectInfo(String projectId, String group) {
		// A null id leaves the current value, so lazy resolution still runs if none was set.
		if (projectId != null)
			this.projectId = Integer.parseInt(projectId);
		this.group = group;
	}
}
