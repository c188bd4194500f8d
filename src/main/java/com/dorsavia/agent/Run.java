/*
 * Runs one child process on its own thread and reports its life cycle to the agent. start marks
 * the state as starting and launches run(). run downloads config, obtains the process from the
 * supplier, feeds it the secure properties, optionally echoes its output to this JVM's stderr,
 * records the PID and blocks in waitFor. On exit it dumps output tails if the exit failed, updates
 * the state through onStop, persists and notifies the agent. stopProcess and dispose are called
 * from other threads and steer run() through the stopped and disposed flags and a thread
 * interrupt.
 */
package com.dorsavia.agent;

import com.dorsavia.agent.cmd.RunUtils;
import com.dorsavia.agent.utils.process.PidUtil;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class Run extends AbstractRunMonitor implements Runnable, RunMonitor {

  private static final Log log = Logging.get(Run.class);
  /**
   * At most this many trailing bytes of each output file are echoed when a process exits with an
   * error.
   */
  private static final long MAX_DUMP_SIZE = 3072;
  private final Callable<Process> processSupplier;
  private final Properties secureProperties;
  private final boolean redirectToStdErr;
  private Process ps;
  private boolean stopped;
  private Thread thread;
  private boolean mustKillProcess;
  private boolean disposed;
  private Thread threadToJoin;
  public static final PropertyInfo SHARE_CLASS_PATH = PropertyInfo.PIB.bool("shareClassPath");
  public static final PropertyInfo REDIRECT_TO_STD_ERR = PropertyInfo.PIB.bool("redirectToStdErr");
  private final Redirect redirectOutput;
  private final Redirect redirectError;

  public Run(
      Agent agent,
      LocalRunInfo runInfo,
      Properties secureProperties,
      boolean redirectToStdErr, Redirect redirectOutput, Redirect redirectError, Callable<Process> processSupplier
  ) throws IOException {
    super(agent, runInfo);
    this.redirectOutput = redirectOutput;
    this.redirectError = redirectError;
    this.processSupplier = processSupplier;
    this.secureProperties = secureProperties;
    this.redirectToStdErr = redirectToStdErr;
    // The initial state is persisted as soon as the monitor is built, before any process is
    // started.
    persist();
  }

  public void start(){
    log.info("Starting process %s in %s:\n%s", state.processId, state.runDir.toFile().getAbsolutePath(), state.cmdline);
    // The thread is named from the class, process and run, for example "Run-web-7".
    thread = new Thread(this, getClass().getSimpleName() + "-" + state.processId + "-" + state.id);
    state.status = EProcessStatus.starting;
    agent.onProcessStarting(this);
    thread.start();
  }

  public void run() {
    // This value stays in place if waitFor is interrupted. onStop then records it as error, unless
    // the run was stopped.
    int exitStatus = -10000;
    try {
      RunUtils.downloadConfig(agent, this);

      if(log.isDebugEnabled()){
        log.debug("Command line: " + StringUtils.join("|", state.cmdline));
      }
      ps = processSupplier.call();
      if(secureProperties!=null){
        // The properties go to the child's stdin, and the stream is closed so the child sees end
        // of input.
        secureProperties.store(ps.getOutputStream(),null);
        ps.getOutputStream().close();
      }
      if(redirectToStdErr){
        threadToJoin = pipeToStdErr(ps.getInputStream());
      }
      state.pid = PidUtil.getPid(ps);
      state.status = EProcessStatus.up;
      if(state.pid>0){
        log.info("Process started with PID " + state.pid);
      }
      persist();
      agent.onProcessStarted(this);

    }catch (Exception e){
      log.error(e, e);
      appendStackTrace(redirectError.file(), "stderr", e);
      state.status = EProcessStatus.crashed;
      agent.onProcessTermination(this);
      return;
    }

    try {
      exitStatus = ps.waitFor();
      // On a failed exit, stderr and then stdout are dumped, for example the last 3072 bytes of
      // each.
      if(PidUtil.isSuccess(exitStatus)){
        log.info("Process %s terminated normally (exit status %d)", state.processId, exitStatus);
      } else {
        log.error("Process %s terminated with error %s", state.processId, exitStatus);
        System.err.printf("Dumping output of process %s that exited with error %s\n", state.processId, exitStatus);
        dumpToStdErr(redirectError.file(), "stderr", MAX_DUMP_SIZE);
        dumpToStdErr(redirectOutput.file(), "stdout", MAX_DUMP_SIZE);
      }

    } catch (InterruptedException e) {
      if(!disposed){
        log.warn("Interrupted while waiting for termination of process " + state.processId);
      }
      if(mustKillProcess){
        ps.destroy();
      }
    }

    // A disposed run leaves its state, its persisted file and the agent untouched.
    if (disposed) return;

    state.onStop(agent.now(), stopped, exitStatus);

    try {
      persist();
    } catch (IOException e) {
      log.error(e, e);
    }
    agent.onProcessTermination(this);
  }

  /**
   * Echoes each line of the child's output to this JVM's stderr, prefixed like "[web] ". A read
   * error ends the thread quietly.
   */
  public Thread pipeToStdErr(final InputStream in) {
    final Thread stdout = new Thread("stdout-process"+getProcessId()){
      @Override
      public void run() {
        try {
          BufferedReader bi = new BufferedReader(new InputStreamReader(in));
          String line;
          while ((line=bi.readLine())!=null){
            System.err.printf("[%s] %s", getProcessId(), line);
            System.err.println();
          }
        }catch (IOException ignored) {}
      }
    };
    stdout.start();
    return stdout;
  }

  /**
   * Prints the file between separator lines. For a 10000-byte file and a limit of 3072, it skips
   * 6928 bytes and prints "...(truncated)..." before the tail.
   */
  private void dumpToStdErr(File file, String desc, long maxSize) {
    if(file==null){
      log.error("No "+desc+" file found.");
      return;
    }
    log.error("Dumping %s to stderr", file.getAbsolutePath());
    System.err.println("----------------------------------------------");
    System.err.println(file.getAbsolutePath());
    System.err.println("----------------------------------------------");
    try(FileInputStream in = new FileInputStream(file)) {
      long length = file.length();
      if(length>maxSize){
        in.skip(length-maxSize);
        System.err.print("...(truncated)...");
      }
      Utils.pipe(in, System.err, false);
    }catch (Exception e){
      log.error(e, "Could not dump stderr of process because of exception " + e);
      e.printStackTrace();
    }
    System.err.println("----------------------------------------------");
  }

  /**
   * Opens the file for append, creating it if missing, so earlier output from the process is kept.
   */
  private void appendStackTrace(File file, String desc, Exception e) {
    if(file==null){
      log.error("No "+desc+" file found.");
      return;
    }
    try(BufferedWriter w = Files.newBufferedWriter(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
      try(PrintWriter p = new PrintWriter(w)) {
        e.printStackTrace(p);
      }
    } catch (IOException ex) {
      log.error(ex, ex);
    }
  }

  /**
   * In a dry run only the stopped flag is set, so a later exit is recorded as stopped. Otherwise
   * the method asks politely, waits killDelay ms, then kills forcibly and waits again, which takes
   * up to twice killDelay in total before an IllegalStateException.
   */
  public void stopProcess(long killDelay, boolean dryRun) throws InterruptedException {
    if(dryRun){
      log.info("Process %s should exit soon", state.processId);
      stopped = true;
      return;
    }
    log.info("Stopping process %s", getPid());
    stopped = true;
    ps.destroy();
    boolean success = ps.waitFor(killDelay, TimeUnit.MILLISECONDS);
    if(!success){
      log.warn("Process %s still alive after kill. Killing forcibly.", getPid());
      ps.destroyForcibly();
      if(!ps.waitFor(killDelay, TimeUnit.MILLISECONDS)){
        throw new IllegalStateException("cannot kill process " + getPid());
      }
    }

  }

  /**
   * The flags are set before the interrupt so that run() sees them when waitFor throws. When
   * killing, it waits up to 5 seconds for the output-echo thread to finish.
   */
  public void dispose(boolean killProcess) {
    mustKillProcess = killProcess;
    disposed = true;
    if(thread!=null){
      thread.interrupt();
    }
    if(mustKillProcess && threadToJoin!=null){
      try {
        threadToJoin.join(5000);
      } catch (InterruptedException ignored) {
      }
    }
  }
}
