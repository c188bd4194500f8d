/*
 * Stops an OS process by pid by running an external kill command, and can then wait for the
 * process to disappear. The command text, and which exit codes count as success, come from one
 * KillImpl chosen once from os.name and shared with PidUtil.isSuccess. The three-argument
 * killProcess first sends a plain stop and polls the caller's pidExists check until a deadline.
 * Only if the process is still alive does it send a forcible stop with a one-second window.
 */
package com.dorsavia.agent.utils.process;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.TimeUtils;

import java.time.Instant;
import java.util.function.IntPredicate;

public class KillUtil {

    private static final Log log = Logging.get(KillUtil.class);
    private static final long PS_CHECK_POLL_MS = 200L;

    private static KillImpl killImpl;

    private enum KillResult {
        killFailed,
        stillAlive,
        killSuccess
    }

    public static boolean killProcess(int pid) {
       return killProcess(pid, false);
    }

    public static boolean killProcess(int pid, boolean forcibly) {
        // Pids of zero or below run no command and report failure.
        if (pid <= 0)
            return false;
        try {
            String stopCommand = getStopCommand(pid, forcibly);
            log.info("Exec: " + stopCommand);
            Process ps = Runtime.getRuntime().exec(stopCommand);
            // Success means only the kill command's exit status as judged by the shared KillImpl,
            // not that the process is gone; any exception is logged and yields false.
            int status = ps.waitFor();
            return PidUtil.isSuccess(status);
        } catch (Exception e) {
            log.error(e, e);
        }
        return false;
    }

    /**
     * @return whether process was killed successfully
     */
    public static boolean killProcess(int pid, long killDelay, IntPredicate pidExists) {
        KillResult firstAttempt = killProcess(pid, killDelay, false, pidExists);
        // A killFailed first attempt is returned as failure without trying the forcible stop.
        if (firstAttempt == KillResult.stillAlive) {
            log.warn("Process with pid=%d is still active, killing forcibly...",  pid);
            KillResult nextAttempt = killProcess(pid, 1000, true, pidExists);
            return nextAttempt == KillResult.killSuccess;
        } else {
            return firstAttempt == KillResult.killSuccess;
        }
    }


    /**
     * @return the outcome of the kill attempt
     */
    private static KillResult killProcess(int pid, long checkDelay, boolean forcibly, IntPredicate pidExists) {
        boolean alive;
        // The deadline starts before the kill command runs, so the command's own runtime counts
        // toward checkDelay; with 1000 and a process that never exits, pidExists is tested about
        // every 200 ms until time runs out.
        Instant deadline = Instant.now().plusMillis(checkDelay);
        if (killProcess(pid, forcibly)) {
            // alive is set by the check that ends the loop, so after the deadline it holds the
            // latest pidExists result.
            while ((alive = pidExists.test(pid)) && deadline.isAfter(Instant.now())) {
                TimeUtils.sleep(PS_CHECK_POLL_MS);
                if (log.isDebugEnabled())
                    log.debug("Process with pid=%d is still alive", pid);
            }
        } else {
            return KillResult.killFailed;
        }

        if (!alive) {
            return KillResult.killSuccess;
        }
        return KillResult.stillAlive;
    }

    public static String getStopCommand(int pid, boolean forcibly) {
        return getKillImpl().getStopCommand(pid, forcibly);
    }

    static synchronized KillImpl getKillImpl() {
        if (killImpl == null) {
            killImpl = initKillImpl();
        }
        return killImpl;
    }

    private static KillImpl initKillImpl() {
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Windows")) {
            return new WindowsKillImpl();
        } else {
            return new LinuxKillImpl();
        }
    }

    interface KillImpl {

        String getStopCommand(int pid, boolean forcibly);

        boolean isSuccess(int returnStatus);
    }

    static class LinuxKillImpl implements KillImpl {

        @Override
        public String getStopCommand(int pid, boolean forcibly) {
            return "kill " + (forcibly ? "-9 " : "") + pid;
        }

        @Override
        public boolean isSuccess(int returnStatus) {
            return returnStatus == 0 || returnStatus == 143; // on linux, 143 -> killed by kill cmd
        }
    }

    static class WindowsKillImpl implements KillImpl {

        @Override
        public String getStopCommand(int pid, boolean forcibly) {
            // The forcibly flag does not change this command.
            return "wmic process where processid=\"" + pid + "\" call terminate 0";
        }

        @Override
        public boolean isSuccess(int returnStatus) {
            return returnStatus == 0 || returnStatus == 1 || returnStatus == 13;
        }
    }

}
