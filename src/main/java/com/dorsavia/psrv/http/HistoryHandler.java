/*
 * Serves the commit history of the environment, backup, repository and customer git repositories,
 * paged diffs between trees, a revert to an earlier state and a marker commit for the current
 * state. gitRepo maps the repository name from the URL to a JGit handle and getRef picks the ref
 * to read history from. Commits leave as Commit objects and diffs as JSON bytes built by
 * JsonDiffOutput, both paged by the "limit" and "skip" query values.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.http.repo.GitHandler;
import com.dorsavia.psrv.util.vcs.GitUtil;
import com.dorsavia.psrv.util.vcs.diff.JsonDiffOutput;

import flak.Query;
import flak.Response;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;

/** Provides access to the environment and repository history and revert mechanism */
public class HistoryHandler extends AbstractHandler {

    /**
     * JSON view of one commit: the full hex id, the short message, the commit time as an ISO-8601
     * UTC instant, and the author identity.
     */
    public static class Commit {
        private final PersonIdent author;
        String id;
        String message;
        String date;

        Commit(RevCommit revCommit) {
            this.id = revCommit.getId().getName();
            this.message = revCommit.getShortMessage();
            // getCommitTime is in epoch seconds, so 0 becomes "1970-01-01T00:00:00Z".
            this.date = Instant.ofEpochSecond(revCommit.getCommitTime()).toString();
            this.author = revCommit.getAuthorIdent();
        }

        public String getId() { return id; }

        public String getMessage() { return message; }

        public String getDate() { return date; }

        public PersonIdent getAuthor() { return author; }
    }

    public HistoryHandler(ProcessServer srv) {
        super(srv);
    }

    @JSON
    @Route("/api/history/:repo/commits")
    public List<Commit> getCommits(Query q, String repoName) throws Exception {
        // The remote branch is only used by getRef for "backup", which reads
        // "refs/incoming/<branch>" instead of HEAD.
        String branch = GitHandler.getRemoteBranch(srv, repoName);
        Git git = gitRepo(repoName);
        String ref = getRef(repoName, branch);
        ObjectId head = git.getRepository().resolve(ref);
        // Pages walk back from the resolved head: limit 20 and skip 20 return commits 21 to 40.
        int limit = q.getInt("limit", 20);
        int skip = q.getInt("skip", 0);
        LogCommand cmd = git.log().add(head).setMaxCount(limit).setSkip(skip);
        return stream(cmd.call()).map(Commit::new).collect(Collectors.toList());
    }

    @JSON
    @Route("/api/history/:repo/revert/:commit")
    @Post
    @WithPermission("CONFIGURE")
    public Commit revertTo(String repo,String commit) {
        // Runs as a notified activity; after revertToState has added its commit, hints are
        // recomputed, clients are told to reload, and server resources are reset, and the new
        // commit is returned.
        return srv.notif.function("Revert to previous state", act -> {
            Git git = gitRepo(repo);
            RevCommit insertedCommit = GitUtil.revertToState(git, commit);
            srv.getHints().computeEnvHintsLater();
            srv.getEventServer().publishReload();
            srv.resetResources();

            act.success("Done", false);
            return new Commit(insertedCommit);
        });
    }

    @Route("/api/history/:repo/show/:commit")
    public byte[] showDiff(Response resp, String repo,String commit,Query q) throws Exception {
        Git git = gitRepo(repo);
        Repository repository = git.getRepository();
        ObjectId commitId = repository.resolve(commit);
        if (commitId == null)
            throw new IllegalArgumentException("invalid commit " + commit);

        // The "from" tree is the first parent's tree and the "to" tree the commit's own tree, so
        // the diff shows what that single commit changed.
        ObjectId fromId = repository.resolve(commit + "~1^{tree}");
        ObjectId toId = repository.resolve(commit + "^{tree}");

        resp.addHeader("Content-Type", "application/json");
        return getDiffContent(q, git, fromId, toId);
    }

    @Route("/api/history/:repo/diff/:from/:to")
    public byte[] getDiff(Response resp, Query q,String repo, String from, String to) throws Exception {
        Git git = gitRepo(repo);
        Repository repository = git.getRepository();
        ObjectId fromId = repository.resolve(from + "^{tree}");
        ObjectId toId = repository.resolve(to + "^{tree}");

        // Both ends must resolve to a tree before diffing, otherwise the request fails with
        // IllegalStateException.
        if(fromId == null || toId == null)
            throw new IllegalStateException("wrong commit id");

        resp.addHeader("Content-Type", "application/json");
        return getDiffContent(q, git, fromId, toId);
    }

    @Route("/api/history/:repo/mark")
    @Post
    @WithPermission("CONFIGURE")
    public String mark(String repo) throws Exception {
        Git git = gitRepo(repo);

        //There may be files added since last commit
        GitUtil.commitAll(git, null,"Committing files found before marking...");
        // HEAD is resolved only after commitAll, so the returned id covers any files that were
        // still uncommitted.
        ObjectId head = git.getRepository().resolve("HEAD");

        LogCommand cmd = git.log().add(head).setMaxCount(1);
        RevCommit revCommit = cmd.call().iterator().next();
        return revCommit.getId().getName();
    }

    private byte[] getDiffContent(Query q, Git git, ObjectId from, ObjectId to) throws IOException {
        // Diff entries are paged with a default of 200 per page, starting at "skip".
        int limit = q.getInt("limit", 200);
        int skip = q.getInt("skip", 0);

        JsonDiffOutput output = new JsonDiffOutput(limit,skip);
        GitUtil.getDiffContentJson(git, from, to,output);
        return output.toByteArray();
    }

    private Git gitRepo(String repo) {
        // "env" and "backup" share the environment's git repository and differ only in the ref
        // from getRef; names starting with "customer_" are resolved through GitHandler, and any
        // other name throws IllegalArgumentException.
        switch (repo) {
            case "env":
            case "backup":
                return srv.getEnvironment().gt().git();
            case "repo":
                return srv.getRepository().gt().git();
            default:
                if(repo.startsWith("customer_"))
                    return GitHandler.getGit(this.repo,repo).git();
                throw new IllegalArgumentException("Unknown repo: " + repo);
        }
    }

    private String getRef(String repo,String branch)  {
        switch (repo) {
            case "env":
            case "repo":
                return "HEAD";
            case "backup":
                return "refs/incoming/" + branch;
            default:
                if(repo.startsWith("customer_"))
                    return "HEAD";
                throw new IllegalArgumentException("Unknown repo: " + repo);
        }
    }

    /**
     * Wraps the Iterable from a JGit log call in a sequential stream, so commits keep the order
     * the log walk yields.
     */
    private <T> Stream<T> stream(Iterable<T> iterable) {
        return StreamSupport.stream(iterable.spliterator(), false);
    }
}
