/*
 * Tests the history and git repository endpoints against a bare repository created on disk before
 * the server starts, which the server uses as its remote. Environment history is marked,
 * inspected, diffed and reverted, and the shared repository is pushed, pulled and reset. Meanwhile
 * the test commits with JGit both to the remote and to the environment's git folder. The remote
 * and its side clones live in one temporary folder that is removed after the class.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.util.Json;

import org.eclipse.jgit.api.Git;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

public class HistoryGitTest {
  /** The remote: a bare repository on disk with one commit on master. */
  static final File remote = bare();
  /**
   * Declared after remote, so static initialization builds the bare repository first; its file URI
   * becomes the REMOTE_REPOSITORY setting.
   */
  @ClassRule
  public static final WebServerRule server = new WebServerRule(Settings.REMOTE_REPOSITORY, remote.toURI().toString());

  static File bare() {
    try {
      // A bare repository has no working tree, so the first commit is made in a clone and pushed
      // to it.
      File dir = Files.createTempDirectory("psrv-remote").toFile(), work = new File(dir, "work"), bare = new File(dir, "repo.git");
      Git.init().setBare(true).setDirectory(bare).call().close();
      try (Git g = Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(work).call()) {
        Files.write(new File(work, "README").toPath(), "shared repository\n".getBytes());
        g.add().addFilepattern(".").call();
        g.commit().setMessage("initial").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
        g.push().call();
      }
      return bare;
    } catch (Exception e) {
      // Called from a static initializer, which cannot throw checked exceptions.
      throw new RuntimeException(e);
    }
  }

  @AfterClass
  public static void dropRemote() throws Exception {
    try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(remote.getParentFile().toPath())) {
      // Reverse order deletes files before their folders, since File.delete fails on a folder that
      // is not empty; this also removes the work and other clones.
      s.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
    }
  }

  private static Map<?, ?> map(String json) throws Exception {
    return Json.MAP.readValue(json, Map.class);
  }

  @Test
  public void environmentHistoryDiffAndRevert() throws Exception {
    WebServerRule.Client admin = server.admin();
    // The mark reply is a commit id, used as the starting point for the diff and the revert.
    String mark = admin.ok(admin.post("/api/history/env/mark", ""));
    admin.ok(admin.post("/api/env/host", "{\"id\":\"hx\",\"name\":\"histHost\"}"));
    List<?> commits = Json.MAP.readValue(admin.ok(admin.get("/api/history/env/commits?limit=5")), List.class);
    Map<?, ?> last = (Map<?, ?>) commits.get(0);
    assertNotEquals(mark, last.get("id"));
    assertTrue(admin.ok(admin.get("/api/history/env/show/" + last.get("id"))).contains("histHost"));
    assertTrue(admin.ok(admin.get("/api/history/env/diff/" + mark + "/" + last.get("id"))).contains("histHost"));
    // A well-formed but unknown commit id and an unknown repository name both fail with 500.
    assertEquals(500, admin.get("/api/history/env/show/0123456789abcdef0123456789abcdef01234567").statusCode());
    assertEquals(500, admin.get("/api/history/nosuch/commits").statusCode());

    // Reverting to the mark drops the host added after it.
    admin.ok(admin.post("/api/history/env/revert/" + mark, ""));
    assertFalse(admin.ok(admin.get("/api/env/host")).contains("histHost"));
    assertEquals(403, server.client().post("/api/history/env/revert/" + mark, "").statusCode());

    // the diff of a commit that removes the keys file hides their content too
    File envDir = new File(server.home, "environments/TEST"), keys = new File(envDir, "keys.xml");
    String removed;
    try (Git g = Git.open(envDir)) {
      // The keys are removed and committed, then restored in a second commit so the environment
      // keeps working keys.
      byte[] saved = Files.readAllBytes(keys.toPath());
      g.rm().addFilepattern("keys.xml").call();
      removed = g.commit().setMessage("remove keys").setAuthor("t", "t@x").setCommitter("t", "t@x").call().name();
      Files.write(keys.toPath(), saved);
      g.add().addFilepattern("keys.xml").call();
      g.commit().setMessage("restore keys").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
    }
    String diff = admin.ok(admin.get("/api/history/env/show/" + removed));
    assertTrue(diff, diff.contains("CONTENT HIDDEN") && !diff.contains("PRIVATE KEY"));

    // a mark over a file not yet committed is the commit that takes it in
    Files.write(new File(envDir, "note.txt").toPath(), "n".getBytes());
    String marked = admin.ok(admin.post("/api/history/env/mark", ""));
    try (Git g = Git.open(envDir)) {
      // The mark commits the pending file and returns the new HEAD.
      assertEquals(g.getRepository().resolve("HEAD").name(), marked);
    }
  }

  @Test
  public void repositoryPushPullReset() throws Exception {
    WebServerRule.Client admin = server.admin();
    assertTrue(new File(server.home, "repo/README").exists());
    Map<?, ?> info = map(admin.ok(admin.get("/api/repository/gitInfo/repo")));
    assertEquals("master", info.get("branch"));
    // Taken as a baseline, so the next check counts only the commit made here.
    int ahead = (Integer) ((Map<?, ?>) info.get("trackingStatus")).get("aheadCount");

    // a local change is one commit ahead, then pushed to the remote
    admin.ok(admin.post("/api/repository/jvmSetting", "{\"name\":\"Pushed\",\"args\":\"-Xss2m\"}"));
    assertEquals(ahead + 1, ((Map<?, ?>) map(admin.ok(admin.get("/api/repository/gitInfo/repo"))).get("trackingStatus")).get("aheadCount"));
    admin.ok(admin.post("/api/repo/push/repo", ""));
    try (Git g = Git.open(remote)) {
      assertTrue(g.log().setMaxCount(1).call().iterator().next().getFullMessage().contains("Pushed"));
    }
    assertTrue(admin.ok(admin.get("/api/history/repo/commits")).contains("Pushed"));

    // a commit made elsewhere is pulled
    File other = new File(remote.getParentFile(), "other");
    try (Git g = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(other).call()) {
      Files.write(new File(other, "NOTES").toPath(), "from elsewhere\n".getBytes());
      g.add().addFilepattern(".").call();
      g.commit().setMessage("elsewhere").setAuthor("t", "t@x").setCommitter("t", "t@x").call();
      g.push().call();
    }
    admin.ok(admin.post("/api/repo/pull/repo", ""));
    assertTrue(new File(server.home, "repo/NOTES").exists());

    // a local commit is dropped by a reset to the remote branch
    admin.ok(admin.post("/api/repository/jvmSetting", "{\"name\":\"Dropped\",\"args\":\"-Xss4m\"}"));
    // The reset goes back to the remote branch and drops the unpushed Dropped commit.
    admin.ok(admin.post("/api/repo/reset/repo", ""));
    assertFalse(admin.ok(admin.get("/api/history/repo/commits")).contains("Dropped"));
    // other names no repository of the server, so the lookup fails.
    assertEquals(500, admin.get("/api/repository/gitInfo/other").statusCode());
    assertEquals(403, server.client().post("/api/repo/push/repo", "").statusCode());
  }
}
