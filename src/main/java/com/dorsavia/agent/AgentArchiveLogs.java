/*
 * Copies process log files into an archive tree laid out as base directory, then environment, then
 * process id. setUp sets the base directory and schedules a sweep that runs at once and then every
 * 30 minutes over every known process. The sweep skips the uncompressed logs of each process's
 * current run. onProcessTermination queues a one-shot copy of a finished run's logs on the same
 * timer. A file already in the archive with the same length is never copied again.
 */
package com.dorsavia.agent;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.jdk.JDKTimerImpl;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.zip.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

/**
 * Periodically archive log files.
 */
public class AgentArchiveLogs  {
    private static final Log log = Logging.get(AgentArchiveLogs.class);
    
    private final Agent agent;
    
    /**
     * Null until setUp is called; while it is null, no periodic sweep is scheduled.
     */
    private File logArchiveDir;
    /**
     * Created on first use by getTimerLog and shared by the periodic sweep and the termination
     * copies.
     */
    private LLTimer timer;
    private Task archiveLogsTask;
    /**
     * 30 minutes in milliseconds; fixed, not read from any property.
     */
    private final long archivePeriod = TimeUnit.MINUTES.toMillis(30);
    
    public AgentArchiveLogs(Agent agent) {
        this.agent = agent;
    }

    /**
     * Synchronized so that concurrent callers create at most one timer.
     */
    synchronized LLTimer getTimerLog() {
        if (timer == null)
            timer = new JDKTimerImpl("Timer-Agent-Archive");
        return timer;
    }
    
    synchronized void setUpLogArchival() {
        // Disposes any earlier task first, so calling setUp again replaces the sweep instead of
        // adding a second one. A null directory leaves no sweep at all.
        Dispose.dispose(archiveLogsTask);
        if (logArchiveDir != null) {
             archiveLogsTask = getTimerLog().schedulePeriodic(this::archiveLogs, 0, archivePeriod);
        }
    }

    public void setUp(File file) {
        logArchiveDir = file;
        setUpLogArchival();
    }

    /**
     * Archive process logs except for current run, if any
     */
    private void archiveLogs() {
        log.info("Archiving logs");
        int count = 0;
        for(String id : agent.getAllProcessIds()) {
            // Only names that start with the process id and end in .log or .log.gz are archived.
            File dir = agent.getProcessLogDir(id, true);
            if (dir.exists()) {
                File[] list = dir.listFiles((parent, name) -> {
                        return name.startsWith(id) && 
                               (name.endsWith(".log") || name.endsWith(".log.gz")); 
                                 }
                               );
                // listFiles returns null on an I/O error, and such a directory is skipped without
                // a message.
                if (list != null && list.length > 0) {
                    RunMonitor run = agent.getCurrentRun(id);
                    // A failure for one process is logged and the sweep goes on with the next
                    // process.
                    try {
                        count += archiveProcessLogsExceptRun(id, list, run);
                    } catch (IOException e) {
                        log.error(e);
                    }
                }
            }
        }
        log.info("Archiving logs done : %d file(s) copied to %s", count, logArchiveDir);
    }
    
    /**
     * Once a process is over, archive its logs. 
     * @param run
     */
    public void onProcessTermination(RunMonitor run) {
        // In this class only a setUp with a non-null directory creates the timer. Before that,
        // terminations are ignored. The copy runs on the timer thread, not on the caller's thread.
        if (timer != null) {
            timer.scheduleAt(() -> {
                    try {
                        archiveProcessRun(run);
                    } catch (IOException e) {
                        log.error(e);
                    }
                }, 0L);
        }
    }

    private void archiveProcessRun(RunMonitor run) throws IOException {
        // Unlike the sweep, this copies all of the run's logs, including the uncompressed ones,
        // and counts nothing.
        File arcDir = getArchiveDir(run.getProcessId());
        FileUtil.mkdirs(arcDir);
        File[] files = getRunLogs(run);
        if (files == null)
            throw new IOException("Cannot list log directory of process " + run.getProcessId());
        for(File file : files) {
            String name = file.getName();
            File dest = new File(arcDir, name);
            // A file of equal length is taken as already archived; a file whose length differs
            // overwrites the archived copy.
            if (dest.exists() && dest.length() == file.length()) {
                if (log.isDebugEnabled())
                    log.debug("File already archived: " + dest);
            } else {
                log.info("Copying " + file + " to " + dest);
                Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    File getArchiveDir(String id) {
        // Example: base /arch, environment prod and process p1 give /arch/prod/p1.
        return logArchiveDir.toPath().resolve(agent.getEnvironment()).resolve(id).toFile();
    }

    private File[] getRunLogs(RunMonitor run) {
        // The directory is resolved from the run's own state rather than through
        // agent.getProcessLogDir.
        File dir = run.getState().getLogDir().toFile(run.getState());
        String id = run.getProcessId();
        return dir.listFiles((parent, name) -> {
                return name.startsWith(id) && 
                       (name.endsWith(".log") || name.endsWith(".log.gz")); 
                        }
                      );
    }

    private int archiveProcessLogsExceptRun(String id, File[] files, RunMonitor run) throws IOException {
        File arcDir = getArchiveDir(id);
        FileUtil.mkdirs(arcDir);
        int count = 0;
        for(File file : files) {
            String name = file.getName();
            File dest = new File(arcDir, name);
            if (dest.exists() && dest.length() == file.length()) {
                if (log.isDebugEnabled())
                    log.debug("File already archived: " + dest);
            } else {
                // Only uncompressed files of the live run are held back; .gz files and logs of
                // other runs are copied. The returned count excludes skipped and already archived
                // files.
                if (!name.endsWith(".gz") && run != null && isSameRun(id, Integer.toString(run.getRunId()), name)) {
                    if (log.isDebugEnabled())
                        log.debug("Do not archive log from current run: " + file);
                } else {
                    log.info("Copying " + file + " to " + dest);
                    Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    count++;
                }
            }
        }
        return count;
    }
    
    /**
     * Checks whether a log file name "processId-runId-..." (run id possibly
     * zero-padded) belongs to the given run
     */
    private static boolean isSameRun(String processId, String runId, String name) {
        // Assumes that name starts with processId, which the callers' filters ensure. Example: p1,
        // run 7, "p1-007-x.log": index 2 holds '-', the zeros at 3 and 4 are skipped, the next '-'
        // is at 6, and substring(5,6) "7" matches.
        int start = processId.length();
        if (name.charAt(start++) != '-')
            return false;
        while(name.charAt(start) == '0')
            start++;
        int end = name.indexOf('-', start+1);
        if (end == -1)
            return false;
        return name.substring(start, end).equals(runId);
    }

    public void dispose() {
        Dispose.dispose(timer);
    }
}
