/*
 * Serves HTTP endpoints over the server's git working copies: the main "repo" and one
 * "customer_<id>" repository per customer, chosen by getGit. Tracking status fetches from the
 * remote at most once per ten minutes for each repository name, keeps the result in a concurrent
 * cache, and reports ahead and behind counts for the branch from getRemoteBranch. Pull, push and
 * reset act on the same selection. Pull and reset of the main repo publish a reload event, and
 * pulling a customer repo fires an update for that customer.
 */
package com.dorsavia.psrv.http.repo;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvSysProps;
import com.dorsavia.psrv.api.SetCommitPrefix;
import com.dorsavia.psrv.http.AbstractHandler;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerManager;
import com.dorsavia.psrv.util.vcs.GitPullUtil;
import com.dorsavia.psrv.util.vcs.GitTool;
import com.dorsavia.util.ParseUtils;

import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.jetbrains.annotations.NotNull;

public class GitHandler extends AbstractHandler {
  private static final Log log = Logging.get(GitHandler.class);
  /**
   * Ten minutes in milliseconds, the least time between two fetches of one repository.
   */
  private static final long MAX_FETCH_PERIOD = TimeUnit.MINUTES.toMillis(10);
  /**
   * Keyed by repository name only, so the branch stored in an entry is the one given when it was
   * first created.
   */
  private final Map<String, TrackingInfo> cache = new ConcurrentHashMap<>();

  public static class TrackingInfo {
    public final String repo;
    public final String branch;
    /**
     * Both fields are volatile because concurrent requests read and write the same cached entry.
     */
    public volatile BranchTrackingStatus trackingStatus;
    /**
     * May be set in the future to hold off fetching longer than one period.
     */
    volatile long lastFetchTime;

    public TrackingInfo(String repo, String branch) {
      this.repo = repo;
      this.branch = branch;
    }
  }

  public GitHandler(ProcessServer srv) {
    super(srv);
  }

  @Route("/api/repository/gitInfo/*repo")
  @JSON
  public TrackingInfo getTrackingStatus(String repo) throws Exception {
    String branch = getRemoteBranch(srv, repo);

    // this.repo is the repository object, while repo is the requested name; getGit throws
    // IllegalArgumentException for any name other than "repo" or one starting with "customer_".
    GitTool gt = getGit(this.repo, repo);
    return refreshCommitCounts(gt, repo, branch);
  }

  private TrackingInfo refreshCommitCounts(GitTool gt, String repo, String branch)
    throws Exception {

    long time = System.currentTimeMillis();
    TrackingInfo info = getTrackingInfo(repo, branch);
    // The time is stamped before fetching, so a fetch that throws still waits out the full period.
    // For example, a last fetch at 0 and a request at 700000 ms gives 700000 > 600000, so a fetch
    // runs.
    if (time - info.lastFetchTime > MAX_FETCH_PERIOD) {
      info.lastFetchTime = time;
      try {
        gt.fetch().call();
        log.info("Fetched remote repository in %dms", System.currentTimeMillis() - time);
      }
      catch (InvalidRemoteException e) {
        // i.e. there is no remote
        log.warn("Git repo [%s:%s] not linked to any remote? Disabling refresh for a while.", repo,
            branch);
        // This sets the stamp to now plus 100 minutes. Since a fetch needs the elapsed time to
        // pass the stamp by ten more minutes, the next one comes after about 110 minutes.
        info.lastFetchTime = System.currentTimeMillis() + 10 * MAX_FETCH_PERIOD;
      }
    }

    Repository repository = gt.git().getRepository();
    List<Ref> refs = gt.git().branchList().call();
    for (Ref ref : refs) {
      // Only the local branch ref "refs/heads/<branch>" is checked; if it is not found, the method
      // returns null.
      if (ref.getName().equals(Constants.R_HEADS + branch)) {
        BranchTrackingStatus status =
            BranchTrackingStatus.of(repository, ref.getName());
        if (log.isDebugEnabled())
          log.debug("For branch %s, commits ahead: %d, behind: %s", ref.getName(),
              status.getAheadCount(),
              status.getBehindCount());
        info.trackingStatus = status;
        return info;
      }
    }
    return null;
  }

  @NotNull
  private TrackingInfo getTrackingInfo(String repo, String branch) {
    // computeIfAbsent creates one entry per name even under concurrent requests.
    return cache.computeIfAbsent(repo, k -> new TrackingInfo(repo, branch));
  }

  @Route("/api/repo/pull/*repo")
  @Post
  @WithPermission("CONFIG_PSRV")
  @JSON
  public void pullRepo(String rep) {
    GitTool gt = getGit(repo, rep);
    // The reload or customer update only follows when GitPullUtil.pull returns true.
    if (GitPullUtil.pull(srv.notif, gt)) {
      if (rep.equals("repo")) {
        srv.getEventServer().publishReload();
      }
      else if (rep.startsWith("customer_")) {
        // The text after the prefix is the customer id, so "customer_x1" yields "x1".
        String id = rep.substring("customer_".length());
        CustomerManager mgr = repo.getCustomerManager();
        repo.fireUpdate(Customer.class, mgr.getCustomer(id));
      }
    }
  }

  @Route("/api/repo/push/*repo")
  @Post
  @WithPermission("CONFIG_PSRV")
  public String pushRepo(String rep) {
    // Refuses every push while local artifacts are allowed, before any git call is made.
    if (PsrvSysProps.allowLocalArtifacts())
      throw new IllegalStateException(
          "Cannot push when -Dpsrv.allowLocalArtifacts=true. " + "Make sure you have not committed any "
          + "distribution/package relying on local artifacts, then restart the PSRV without this system property");

    String branch = getRemoteBranch(srv, rep);

    return srv.notif.<String> function("Pushing changes in repository", act -> {
      act.progress("Calling git push");

      GitTool gt = getGit(repo, rep);
      for (PushResult re : gt.push().call()) {
        // Each push result is checked for the remote update on "refs/heads/<branch>". Only OK or
        // UP_TO_DATE is accepted; any other status throws inside the notification task.
        RemoteRefUpdate update = re.getRemoteUpdate(Constants.R_HEADS + branch);
        RemoteRefUpdate.Status status = update.getStatus();
        if (status != RemoteRefUpdate.Status.OK && status != RemoteRefUpdate.Status.UP_TO_DATE) {
          throw new RuntimeException("Error while pushing: status = " + status);
        }
      }
      return "";
    });
  }

  @Route("/api/repo/reset/*repo")
  @Post
  @WithPermission("CONFIG_PSRV")
  public String resetRepo(String rep) {
    String branch = getRemoteBranch(srv, rep);

    return srv.notif.<String> function("Resetting changes in repository", act -> {
      GitTool gt = getGit(repo, rep);
      // A hard reset to "origin/<branch>" discards local commits and working changes. No fetch is
      // made first, so it uses the remote state from the last fetch.
      gt.git().reset().setMode(ResetCommand.ResetType.HARD).setRef("origin/" + branch).call();
      if (rep.equals("repo")) {
        srv.getEventServer().publishReload();
      }
      return "";
    });
  }

  @Route("/api/repo/setPrefix")
  @WithPermission("CONFIGURE")
  @JSON
  @Post
  public void setCommitPrefix(SetCommitPrefix q) {
    // The duration arrives as text and is parsed with ParseUtils.parseDuration before the prefix
    // is set.
    srv.web.commitPrefixHook.setPrefix(q.prefix, ParseUtils.parseDuration(q.duration));
  }

  public static GitTool getGit(com.dorsavia.psrv.repo.Repository repo, String rep) {
    if (rep.equals("repo")) {
      return repo.gt();
    }
    else if (rep.startsWith("customer_")) {
      Customer customer = repo.getCustomerManager().getCustomer(rep.substring("customer_".length()));
      return customer.getEnvManager().gt();
    }
    else
      throw new IllegalArgumentException(rep);
  }

  /**
   * Only the main "repo" follows the configured remote branch. All other repositories use
   * "master".
   */
  public static String getRemoteBranch(ProcessServer srv, String rep) {
    return "repo".equals(rep) ? srv.opt.getRemoteRepoBranch() : "master";
  }

}
