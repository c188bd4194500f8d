/*
 * Sends System.out and System.err into timestamped files under a log directory, optionally still
 * copying them to the console. The console streams are captured when the object is built, so each
 * setupLogging call tees to those rather than to streams set by an earlier call. The file streams
 * from the previous call are closed after the new ones are installed.
 */
package com.dorsavia.launchutils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogRedirector {

	private final String processId;
	private final File logDir;
	private final PrintStream realOut = System.out;
	private final PrintStream realErr = System.err;
	private File stdOut;
	private File stdErr;
	private String stdOutExt        = ".log";
	private FileOutputStream outFile;
	private FileOutputStream errFile;

	public LogRedirector(String processId, File logDir) {
		this.processId = processId;
		this.logDir = logDir;
		logDir.mkdirs();
	}
	public void setStdOutExt(String stdOutExt) {
		this.stdOutExt = stdOutExt;
	}

	public void setupLogging(boolean dumpToStd) throws FileNotFoundException {
		// Second resolution: two calls within the same second produce the same names, and
		// FileOutputStream truncates the earlier files.
		final String date = new SimpleDateFormat("yyyyMMdd-HHmm-ss").format(new Date());

		this.stdOut = new File(logDir, processId + "-" + date + stdOutExt);
		this.stdErr = new File(logDir, processId + "-" + date + ".err");

		FileOutputStream newOut = new FileOutputStream(stdOut);
		FileOutputStream newErr;
		try {
			newErr = new FileOutputStream(stdErr);
		} catch (FileNotFoundException e) {
			closeQuietly(newOut);
			throw e;
		}

		if (dumpToStd) {
			System.setOut(new PrintStream(new TeeOutputStream(realOut, newOut)));
			System.setErr(new PrintStream(new TeeOutputStream(realErr, newErr)));
		} else {
			System.setOut(new PrintStream(newOut));
			System.setErr(new PrintStream(newErr));
		}
		// Closed only after System.out and System.err point at the new files, so the installed
		// streams never wrap a closed file.
		closeQuietly(outFile);
		closeQuietly(errFile);
		outFile = newOut;
		errFile = newErr;
	}

	private static void closeQuietly(FileOutputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException ignored) {
		}
	}


	public File getStdOutFile() {
		return stdOut;
	}

	public File getStdErrFile() {
		return stdErr;
	}


}
