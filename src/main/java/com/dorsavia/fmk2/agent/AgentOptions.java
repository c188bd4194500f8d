/*
 * Parses agent command-line flags into fields and derives connection and directory settings from
 * them, choosing between initiator mode, which needs -host, and acceptor mode, which does not.
 * Unset values are filled in at read time: the port gets a mode-dependent default, the home an
 * Agent directory under HorizonHome, and the host becomes the fixed name PSRV in acceptor mode. A
 * malformed command line raises Usage, an unchecked exception whose message is the help text,
 * which main prints before exiting.
 */
package com.dorsavia.fmk2.agent;

import com.dorsavia.launchutils.HorizonHome;
import com.dorsavia.launchutils.Utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AgentOptions {

    private static final int DEFAULT_HTTP_PORT = 8085;
    private static final int DEFAULT_ACCEPTOR_PORT = 8088;

    private String home;
    private String toolsHome;
    /**
     * Zero means not given; getPort then picks the default for the current mode.
     */
    private int port;
    private String host;
    private String hostId;
    private String location;
    private boolean useHttps;
    private boolean acceptor;

    public Path getToolsHome() {
        return toolsHome != null ? Paths.get(toolsHome) : HorizonHome.getToolsHome(home);
    }

    public AgentOptions() {
    }

    /**
     * Flags taking a value call pop with the current index and post-increment it, so together with
     * the loop's own increment the value is skipped: for ["-port","9000"], i goes 0, value read
     * from index 1, next iteration starts at 2.
     */
    public AgentOptions(String[] argv) {
        List<String> args = new ArrayList<>();
        for (int i = 0; i < argv.length; i++) {
            if (!argv[i].startsWith("-")) args.add(argv[i]);
            else {
                // Throws with only the help text, so -h both prints help and exits with status 1
                // through main.
                if (argv[i].equals("-h")) throw new Usage();
                else if (argv[i].equals("-home")) home = pop(argv, i++);
                else if (argv[i].equals("-toolsHome")) toolsHome = pop(argv, i++);
                else if (argv[i].equals("-host")) host = pop(argv, i++);
                else if (argv[i].equals("-hostId")) hostId = pop(argv, i++);
                else if (argv[i].equals("-port")) port = Integer.parseInt(pop(argv, i++));
                else if (argv[i].equals("-acceptor")) acceptor = true;
                else if (argv[i].equals("-acceptorTimeout")) acceptorTimeout = Long.parseLong(pop(argv, i++));
                else if (argv[i].equals("-useHttps")) {
                    // The value is optional: "-useHttps false" consumes "false", while "-useHttps
                    // -host x" sets true and leaves -host for the next iteration; "TRUE" does not
                    // match the case-sensitive pattern, stays positional, and fails the check
                    // below.
                    if (i + 1 < argv.length && argv[i + 1].matches("true|false")) useHttps = "true".equalsIgnoreCase(pop(argv, i++));
                    else useHttps = true;
                } else if (argv[i].equals("-location")) location = pop(argv, i++);
                else throw new Usage("Unknown option: " + argv[i]);

            }
        }
        // Any leftover positional argument, or initiator mode without -host, rejects the whole
        // command line.
        if (args.size() != 0 || !isValid()) throw new Usage();
    }

    /**
     * Lets callers pass mixed objects, converted to strings by Utils before the same parsing runs.
     */
    public AgentOptions(Object... args) {
        this(Utils.toStringArray(args));
    }

    private boolean isValid() {
        // Acceptor mode is valid without a host, since getHost then returns PSRV.
        if (acceptor) return true;
        else return host != null;
    }

    private static String pop(String[] args, int i) {
        // Thrown when the flag is the last argument, so no value follows it; the value is trimmed
        // of surrounding spaces.
        if (i >= args.length - 1) throw new Usage();
        return args[i + 1].trim();
    }

    public Path getHome() {
        // Without -home, the default Agent directory is returned unchecked.
        if (home == null) return HorizonHome.getHorizonHome().toPath().resolve("Agent");
        // Runs on every call, so getJarDir, getTmpDir and getLogDir all refuse a home that holds
        // PSRV's files.
        checkHome(home);
        File file = new File(home);
        // A path containing a colon is kept as given; other paths are made absolute against the
        // working directory.
        if (!home.contains(":")) file = file.getAbsoluteFile();
        return file.toPath();
    }

    private static final String[] PSRV_FILES = {"authTokens.ffs", "sessions.ffs"};

    private void checkHome(String home) {
        for (String file : PSRV_FILES) {
            // The presence of either PSRV data file is taken as a sign the server's home was
            // reused, and stops startup with IllegalStateException.
            if (new File(home, file).exists())
                throw new IllegalStateException("Looks like you provided the same -home option to PSRV and Agent (" + home + "). Please check your setup.");
        }
    }

    public File getJarDir() {
        return getHome().resolve("jars").toFile();
    }


    public Path getTmpDir() {
        return getHome().resolve("tmp");
    }

    public String getHost() {
        // In acceptor mode any -host value is ignored.
        return acceptor ? "PSRV" : host;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public int getPort() {
        // A negative or zero -port falls back to 8088 in acceptor mode and 8085 otherwise.
        if (port > 0) return port;
        if (acceptor) return DEFAULT_ACCEPTOR_PORT;
        else return DEFAULT_HTTP_PORT;
    }


    public String getHttpProtocol() {
        return useHttps ? "https" : "http";
    }

    public boolean isLocal() {
        if ("local".equals(location)) return true;
        return "localhost".equals(host);
    }

    public boolean isAcceptor() {
        return acceptor;
    }

    /**
     * Used unless -acceptorTimeout gives another value, parsed as a long.
     */
    private long acceptorTimeout = 120000;

    public long getAcceptorTimeout() {
        return acceptorTimeout;
    }

    public File getLogDir() {
        return getHome().resolve("logs").toFile();
    }

    public static class Usage extends RuntimeException {

        public Usage() {
            super(msg());
        }

        public Usage(String msg) {
            // The specific error line is printed above the full help text.
            super(msg + "\n" + msg());
        }

        static String msg() {
            return Utils.join(
                    "\n",
                    "",
                    "Usage in initiator mode (default):",
                    "  java -jar agent.jar -host <HOST> [-hostId <ID>] [-home <DIR>] [-port 8085] [-useHttps]",
                    "",
                    "Usage in acceptor mode:",
                    "  java -jar psrv-agent-ibus.jar -acceptor [-hostId <ID>] [-home <DIR>] [-port 8088]",
                    "",
                    "Options:",
                    " -acceptor   : switch to acceptor mode (NB: must be used with psrv-agent-ibus.jar, not agent.jar)",
                    " -host HOST  : server hostname or IP address (initiator mode only)",
                    " -home DIR   : sets the agent's home directory (default: $HORIZON_HOME/Agent)",
                    " -port PORT  : When initiator, HTTP port on which the server listens (default: " + DEFAULT_HTTP_PORT + ")",
                    "               When acceptor, port on which the agent listens (default: " + DEFAULT_ACCEPTOR_PORT + ")",
                    " -hostId ID  : forces the agent to use specified host ID instead of guessing it from its IP address",
                    " -useHttps   : use HTTPS to connect to PSRV",
                    " -h          : prints this help",
                    ""
            );
        }
    }
}
