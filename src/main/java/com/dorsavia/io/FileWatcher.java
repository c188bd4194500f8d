/*
 * Polls a file's last-modified time on a shared timer and calls onChange whenever it differs from
 * the last value seen; subclasses override onChange to react, and dispose stops polling.
 */
package com.dorsavia.io;

import com.dorsavia.Debug;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.SharedJdkTimer;

import java.io.File;
import java.util.TimerTask;

/**
 * Merely observes a file and calls onChange(file) if the timestamp's file is modified.
 * 
 */
public class FileWatcher implements Disposeable {

	private final File file;
	private volatile long time;
	private final TimerTask task;

	/**
	 * @param period : ms between two checks
	 */
	public FileWatcher(File file, long period) {
		this.file = file;
		this.time = file.lastModified();
		this.task = new TimerTask() {
			@Override
			public void run() {
				check();
			}
		};
		// The first check runs one period after construction, then every period.
		SharedJdkTimer.get().scheduleAtFixedRate(task, period, period);
		Debug.debug("Monitoring file " + file + ". Timestamp=" + time);
	}

	protected void check() {
		long tm = file.lastModified();
		// Any difference counts, including a drop to 0 when the file is deleted, since
		// File.lastModified returns 0 then.
		if (tm != time) {
			time = tm;
			Debug.debug("File " + file + " has changed. New timestamp = " + tm);
			onChange(file);
		}
		else {
			Debug.debug("File " + file + " has NOT changed. Timestamp = " + tm);
		}
	}

	protected void onChange(File file) {
		Debug.info("File " + file + " has changed");
	}

	@Override
	public void dispose() {
		task.cancel();
	}
}
