/*
 * Runs a rebasing pull as a reported activity and tells the caller whether anything new arrived.
 * It refuses to start when the working tree has potential conflicts.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.util.notif.impl.ActivityNotifierImpl;

import java.util.Set;

import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.transport.FetchResult;

public class GitPullUtil {

    private static final Log log = Logging.get(GitPullUtil.class);

    public static boolean pull(ActivityNotifierImpl notif, GitTool gt) {
        // The lambda's boolean comes back through the notifier as an Object, hence the cast.
        return (boolean) notif.function("Updating repository", act -> {
            act.progress("Checking conflicts");
            Set<String> conflicts = GitUtil.detectPotentialConflicts(gt.git());
            // Any potential conflict aborts before fetching, so the repository is not touched.
            if (!conflicts.isEmpty()) {
                throw new RuntimeException("Found conflicts: " + conflicts);
            }

            act.progress("Calling git pull");

            PullResult res = gt.pull(true).call();
            RebaseResult rr = res.getRebaseResult();

            if (res.isSuccessful()) {
                // Nothing new requires both that no tracking ref moved and that the rebase found
                // the branch up to date. A fetch that only moved another remote branch still
                // counts as new.
                if (res.getFetchResult().getTrackingRefUpdates().size() <= 0 &&
                        rr.getStatus() == RebaseResult.Status.UP_TO_DATE) {
                    act.success("Nothing new", false);
                    return false;
                } else {
                    act.success("Some files were pulled from remote repository.", false);
                    return true;
                }
            } else {
                FetchResult fr = res.getFetchResult();
                MergeResult mr = res.getMergeResult();
                // Each part shows "null" when JGit produced no such result, so the message shows
                // which stage failed.
                String msg = String.format("Pull failed: messages: %s failed merge: %s failed rebase: %s uncommitted: %s",
                            (fr == null ? "null" : fr.getMessages()),
                            (mr == null ? "null" : mr.getFailingPaths()),
                            (rr == null ? "null" : rr.getFailingPaths()),
                            (rr == null ? "null" : rr.getUncommittedChanges()));
                throw new RuntimeException(msg);
            }
        });
    }
}
