/*
 * Parses launcher command-line arguments into option fields and supplies derived values such as
 * the server root URL and default directories. The argument constructor walks argv once and
 * consumes each option's value through pop. It throws Usage, carrying the help text, on -h, an
 * unknown option, a stray non-option word, a missing value, or a missing host or zero port. The
 * directory getters fill their fields on first call and keep the result, so later changes to the
 * environment have no effect.
 */
package com.dorsavia.launcher.gui;

import com.dorsavia.launchutils.HorizonHome;
import com.dorsavia.launchutils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GUILauncherOptions {

    /**
     * Unchecked exception whose message is the help text, optionally preceded by a specific error
     * line; main prints the message and exits with status 1.
     */
    public static class Usage extends RuntimeException {
        public Usage() {
            super(msg());
        }

        public Usage(String msg) {
            super(msg + "\n" + msg());
        }

        static String msg() {
            return Utils.join("\n\t",
                    "",
                    "java -jar launcher.jar -host <HOST> [options]",
                    "",
                    "Mandatory settings:",
                    " -host HOST  : server hostname or IP address",
                    "",
                    "Optional settings:",
                    " -processId ID    : the ID of the process to run",
                    " -home DIR        : sets the launcher's home directory",
                    "                    (default: $HORIZON_HOME or ~/Horizon/Launcher",
                    " -port PORT       : HTTP port on which the process server listens",
                    "                    (default: 8085)",
                    " -backupHost HOST : backup server hostname or IP address",
                    "                    (Used for downloading missing jars if the main server is not available)",
                    " -backupPort PORT : backup server HTTP port",
                    "                    (default: 8085)",
                    " -network NAME    : name of the network on which the client is running",
                    "                    (required if several routes are defined in hosts so the correct one is used)",
                    " -useHttps        : if the process server uses https",
                    " -jarsDir DIR     : sets the launcher's jars directory",
                    "                    (default: $HORIZON_LAUNCHER_JARS or <launcher-home>/jars)",
                    "",
                    " --jvm-arg ARG    : injects specified VM argument to forked process (can be repeated)",
                    " -h               : prints this help",
                    ""
            );
        }
    }

    private int      httpPort       = 8085;
    private String   processId;
    private String   host;
    private String   backupHost     = null;
    private int      backupHttpPort = 8085;
    private String   network        = "default";
    /**
     * Age in days after which logs and run records are purged, settable with -purge; in
     * RemoteGuiLauncher.boot0 a value of zero or less disables purging.
     */
    private int      purgeDays      = 10;
    private boolean  useHttps       = false;
    private File     rootDir;
    public  boolean  sameClassPath;
    public  boolean  redirectLogs;
    public  boolean  noFork;
    public  boolean  noExit;
    public  boolean  trustAllCert;
    private File     jarsDir;
    /**
     * Each repeated --jvm-arg is appended in order, so duplicates are kept.
     */
    public  List<String> vmArgs = new ArrayList<>();

    public GUILauncherOptions() {
    }

    /**
     * Any word not starting with a dash is collected into args only so that validation fails at
     * the end, since no positional arguments are accepted.
     */
    public GUILauncherOptions(String... argv) {
        List<String> args = new ArrayList<>();
        for (int i = 0; i < argv.length; i++) {
            if (!argv[i].startsWith("-")) {
                args.add(argv[i]);
            } else if (argv[i].equals("-h")) {
                throw new Usage();
            } else if (argv[i].equals("-home")) {
                // pop reads argv[i + 1], and the post-increment together with the loop's own
                // increment skips that value; for -home /opt/h the loop moves from the option
                // straight to the argument after /opt/h. The home directory is made absolute here,
                // while -jarsDir keeps its path as given.
                rootDir = new File(pop(argv, i++)).getAbsoluteFile();
            } else if (argv[i].equals("--jvm-arg")) {
                vmArgs.add(pop(argv, i++));
            } else if (argv[i].equals("-host")) {
                host = pop(argv, i++);
            } else if (argv[i].equals("-backupHost")) {
                backupHost = pop(argv, i++);
            } else if (argv[i].equals("-processId")) {
                processId = pop(argv, i++);
            } else if (argv[i].equals("-port")) {
                // A non-numeric value escapes as NumberFormatException rather than Usage.
                httpPort = Integer.parseInt(pop(argv, i++));
            } else if (argv[i].equals("-backupPort")) {
                backupHttpPort = Integer.parseInt(pop(argv, i++));
            } else if (argv[i].equals("-network")) {
                network = pop(argv, i++);
            } else if (argv[i].equals("-useHttps")) {
                // Alone, last or before another option, it enables https. Given a value, only
                // "true", in any case, enables https.
                if (i + 1 < argv.length && !argv[i + 1].startsWith("-")) {
                    useHttps = "true".equalsIgnoreCase(pop(argv, i++));
                } else {
                    useHttps = true;
                }
            } else if (argv[i].equals("-purge")) {
                purgeDays = Integer.parseInt(pop(argv, i++));
            } else if (argv[i].equals("--test-same-classpath")) {
                sameClassPath = true;
            } else if (argv[i].equals("--test-redirect-logs")) {
                redirectLogs = true;
            } else if (argv[i].equals("--test-no-fork")) {
                noFork = true;
            } else if (argv[i].equals("--no-exit")) {
                noExit = true;
            } else if (argv[i].equals("-trustAllCert")) {
                trustAllCert = true;
            } else if (argv[i].equals("-jarsDir")) {
                jarsDir = new File(pop(argv, i++));
            } else {
                throw new Usage("Unknown option: " + argv[i]);
            }
        }
        // host must be set and the port non-zero, so -port 0 is rejected here just like a missing
        // -host.
        if (args.size() != 0 || !isValid()) {
            throw new Usage();
        }
    }

    private boolean isValid() {
        return host != null && httpPort != 0;
    }

    /**
     * Precondition: i indexes an option, and its value is the next argument, trimmed. An option in
     * last position has no value and produces a bare Usage.
     */
    private static String pop(String[] args, int i) {
        if (i >= args.length - 1) {
            throw new Usage();
        }
        return args[i + 1].trim();
    }

    public File getRootDir() {
        // Defaults to the Launcher folder under HorizonHome.getHorizonHome() and stores it, so
        // getJarDir and RemoteGuiLauncher resolve paths against the same directory.
        if (rootDir == null) {
            rootDir = new File(HorizonHome.getHorizonHome(), "Launcher");
        }
        return rootDir;
    }

    public String getHost() {
        return host;
    }

    public String getRootUrl() {
        return (useHttps ? "https://" : "http://") + getHost() + ":" + getHttpPort();
    }

    public String getProcessId() {
        return processId;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public String getBackupHost() {
        return backupHost;
    }

    public int getBackupHttpPort() {
        return backupHttpPort;
    }

    public String getNetwork() {
        return network;
    }

    public String getHttpProtocol() {
        return useHttps ? "https" : "http";
    }

    public File getJarDir() {
        // Precedence is -jarsDir, then the HORIZON_LAUNCHER_JARS environment variable, then the
        // jars folder under getRootDir(); the choice is kept for later calls.
        if (jarsDir == null) {
            String env = System.getenv("HORIZON_LAUNCHER_JARS");
            jarsDir = env != null ? new File(env) : new File(getRootDir(), "jars");
        }
        return jarsDir;
    }

    public int getPurgeDays() {
        return purgeDays;
    }
}
