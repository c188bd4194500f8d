/*
 * Gathers a set of directories and commits them together through GitTool under one message.
 * Callers add directories with addDir, run their work through run or exec, and finish with a
 * commit method. The no-argument commit also reports success or failure to the activity manager.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.io.File;
import java.util.HashSet;

public class GitTransaction {
    private final GitTool git;
    /**
     * A set, so a directory added twice goes into the commit once; it is never cleared, so every
     * later commit includes it again.
     */
    private final HashSet<File> dirs=new HashSet<File>();
    private final ActivityManager act;
    private final String commitMsg;


    public GitTransaction(GitTool git) {
        this(git,null,null);
    }


    public GitTransaction(GitTool git,String commitMessage,ActivityManager act) {
        this.git=git;
        this.act=act;
        this.commitMsg=commitMessage;
    }


    public GitTransaction addDir(File dir) {
        dirs.add(dir);
        return this;
    }


    public GitTransaction addDir(File dir,Runnable r) {
        // The directory is added only if r returns without throwing.
        r.run();
        dirs.add(dir);
        return this;
    }


    public GitTransaction run(ThrowingConsumer<GitTransaction> cmd) {
        cmd.accept(this);
        return this;
    }


    public<T> T exec(ThrowingFunction<GitTransaction,T> cmd) {
        return cmd.apply(this);
    }


    public void commit(String format,Object ...args) {
        if (dirs.isEmpty()) return;
        // With no args the text is used as is, so a stray '%' is not parsed; commit("fix %d", 3)
        // gives "fix 3".
        git.commitFiles(dirs,args.length==0?format:String.format(format,args));
    }


    // Commits with the constructor's message and reports the outcome to the activity
    public void commit() {
        if (commitMsg==null) throw new IllegalStateException("This method must be called only when an activity is passed in constructor");
        try {
            // With no directories the commit is skipped, but success is still reported.
            if (!dirs.isEmpty()) git.commitFiles(dirs,commitMsg);
            act.success();
        } catch (Exception e) {
            // The failure is reported first, then rethrown unchecked.
            act.reject(e);
            throw ExceptUtils.asRuntime(e);
        }
    }


    public ActivityManager getActivity() {
        return this.act;
    }
}
