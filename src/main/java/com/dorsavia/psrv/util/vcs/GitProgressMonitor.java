/*
 * Each JGit task title is reported as one activity step. Later updates add to a per-task counter,
 * and a percentage is reported whenever the task's total is known. Cancellation is never
 * requested.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.psrv.util.notif.ActivityManager;

import org.eclipse.jgit.lib.ProgressMonitor;

/**
 * Reports the progress of a JGit command to an activity: one step per task.
 */
public class GitProgressMonitor implements ProgressMonitor {
	private final ActivityManager act;
	private String task;
	private int total, done;

	public GitProgressMonitor(ActivityManager act) {
		this.act = act;
	}

	@Override
	public void start(int totalTasks) {
	}

	@Override
	public void beginTask(String title, int totalWork) {
		task = title;
		total = totalWork;
		done = 0;
		act.progress(title);
	}

	@Override
	public void update(int completed) {
		done += completed;
		// For example, a total of 200 with 50 completed reports 25%. The long multiplication keeps
		// done * 100 from overflowing int.
		if (total > 0 && total != UNKNOWN)
			act.progress("%s: %d%%", task, done * 100L / total);
	}

	@Override
	public void endTask() {
	}

	@Override
	public boolean isCancelled() {
		return false;
	}
}
