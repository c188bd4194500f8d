/*
 * Tests the GitLab and SVN change readers against an in-process HTTP server on a free loopback
 * port. The server serves canned pages keyed by raw path plus query. It records each request's
 * token and Authorization headers, so the tests can check which credentials were sent. Each test
 * fills pages before the readers fetch, and any unknown key gets a 404 whose body is missing.
 */
package com.dorsavia.changes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsavia.changes.vcs.GitlabProject;
import com.dorsavia.changes.vcs.SVNProject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ChangesReadingTest {
	private HttpServer srv;
	/**
	 * Keys are the raw path, plus "?" and the raw query when there is one, so encoded characters
	 * such as %2F must appear as sent.
	 */
	private final Map<String, String> pages = new HashMap<>();
	private final List<String> auth = new ArrayList<>();
	private String url;

	@Before
	public void start() throws Exception {
		srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", x -> {
			String q = x.getRequestURI().getRawQuery();
			String page = pages.get(x.getRequestURI().getRawPath() + (q == null ? "" : "?" + q));
			// Records PRIVATE-TOKEN|Authorization for every request; a missing header shows up as
			// null.
			auth.add(x.getRequestHeaders().getFirst("PRIVATE-TOKEN") + "|" + x.getRequestHeaders().getFirst("Authorization"));
			byte[] b = (page == null ? "missing" : page).getBytes(StandardCharsets.UTF_8);
			// Bodies starting with [ are served as JSON and everything else as plain text.
			x.getResponseHeaders().add("Content-Type", page != null && page.startsWith("[") ? "application/json" : "text/plain");
			x.sendResponseHeaders(page == null ? 404 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		srv.start();
		url = "http://127.0.0.1:" + srv.getAddress().getPort();
	}

	@After
	public void stop() {
		srv.stop(0);
	}

	@Test
	public void gitlabChangesInVersionRange() {
		// Two projects are named libx; the test expects id 12, group fmk, to be chosen, which is
		// why the tree and file pages use 12.
		pages.put("/api/v4/projects?search=libx", "[{\"name\":\"libx\",\"id\":13,\"path_with_namespace\":\"other/libx\"},"
				+ "{\"name\":\"libx\",\"id\":12,\"path_with_namespace\":\"fmk/libx\"}]");
		// Only core is expected as a module, so the .ci and gradle trees and the README blob must
		// all be skipped.
		pages.put("/api/v4/projects/12/repository/tree", "[{\"type\":\"tree\",\"path\":\"core\"},{\"type\":\"tree\",\"path\":\".ci\"},"
				+ "{\"type\":\"tree\",\"path\":\"gradle\"},{\"type\":\"blob\",\"path\":\"README\"}]");
		pages.put("/api/v4/projects/12/repository/files/changes%2Fcore%2FCHANGES.md/raw?ref=master",
				"# 4\n## Fixes\nnot yet\n# 3\n>@date 2024-05-01\n>@issues ABC-1, ABC-2\n## Fixes\nfix one\n## Features\nnew thing\n# 2\n"
						+ "loose line\n# 1\nold\n");
		GitlabProject p = new GitlabProject(url, "libx", Comparator.naturalOrder());
		p.setAccessToken("tok");
		assertEquals(Arrays.asList("core"), new ArrayList<>(p.getModuleNames()));
		assertTrue(p.isFullyResolved());
		assertEquals("fmk", p.getGroup());
		// The range 3 down to 1 yields versions 3 and 2: version 4 is above the range, and version
		// 1 at the lower bound is left out.
		ModuleChanges c = p.getChanges("core", "3", "1");
		List<ModuleVersion> v = new ArrayList<>(c.getVersions());
		assertEquals(2, v.size());
		assertEquals("3", v.get(0).rev);
		assertEquals("2024-05-01", v.get(0).getDate());
		assertEquals("Fixes", v.get(0).sections.get(0).section);
		assertEquals("Features", v.get(0).sections.get(1).section);
		// The line under version 2 has no section heading, so it lands in Misc.
		assertEquals("Misc", v.get(1).sections.get(0).section);
		// The issue keys come from the >@issues line and are compared as sets.
		assertEquals(new java.util.HashSet<>(Arrays.asList("ABC-1", "ABC-2")), new java.util.HashSet<>(c.getIssues()));
		assertEquals(url + "/fmk/libx/edit/master/changes/core/CHANGES.md", c.getEditLink());
		assertNull(p.getChanges("nope", "3", "1"));
		// Every request, the project search included, must have carried the token.
		assertTrue(auth.toString(), auth.stream().allMatch(a -> a.startsWith("tok|")));

		GitlabProject unknown = new GitlabProject(url, "nolib", Comparator.naturalOrder());
		// The search for nolib has no page and gets a 404, so the id is -1 and the changes are
		// null.
		assertEquals(-1, unknown.getProjectId());
		assertNull(unknown.getChanges("core", "3", "1"));
	}

	@Test
	public void svnChangesFromListing() {
		// The parent link, the absolute link and the README file must not count as modules; only
		// core/ does.
		pages.put("/svn/proj", "<a href=\"../\">..</a><a href=\"core/\">core/</a><a href=\"http://x//y/\">x</a><a href=\"README\">r</a>");
		pages.put("/svn/proj/core/CHANGES", "== Version 2 ==\n@date: 2024-01-02\n@jira ABC-9\n=== Fixes ===\nfixed\n== Version 1 ==\nold\n");
		SVNProject p = new SVNProject(url + "/svn/proj", Comparator.naturalOrder());
		p.authBasic("u", "pw");
		assertEquals(Arrays.asList("core"), new ArrayList<>(p.getModuleNames()));
		ModuleChanges c = p.getChanges("core", "2", "1");
		ModuleVersion v = c.getVersions().iterator().next();
		assertEquals(1, c.getVersions().size());
		assertEquals("2024-01-02", v.getDate());
		assertEquals("Fixes", v.sections.get(0).section);
		assertEquals(Arrays.asList("ABC-9"), new ArrayList<>(c.getIssues()));
		assertNull(p.getChanges("gone", "2", "1"));
		// An empty @jira gives no issues, and the section below it still parses.
		pages.put("/svn/proj/bare/CHANGES", "== Version 2 ==\n@jira\n=== Fixes ===\nfixed\n== Version 1 ==\nold\n");
		ModuleChanges bare = p.getChanges("bare", "2", "1");
		assertEquals(Arrays.asList("fixed"), bare.getVersions().iterator().next().sections.get(0).lines);
		assertTrue(bare.getIssues().isEmpty());
		String basic = "Basic " + Base64.getEncoder().encodeToString("u:pw".getBytes(StandardCharsets.UTF_8));
		// The first request must carry Basic credentials for u:pw.
		assertTrue(auth.toString(), auth.get(0).endsWith("|" + basic));
	}
}
