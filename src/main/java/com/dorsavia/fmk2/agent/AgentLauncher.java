/*
 * Starts the agent by parsing the command line, redirecting logging into the agent home, then
 * fetching boot properties from the server and reflectively calling the main method of the class
 * they name, loaded from a class path built from downloaded jars. The server root URL is built
 * once in the constructor and shared by the boot request and the jar download. In main, logging is
 * set up before the launcher starts, and the script installer thread is started only after start()
 * returns.
 */
package com.dorsavia.fmk2.agent;

import com.dorsavia.launchutils.Downloader;
import com.dorsavia.launchutils.LaunchInfo;
import com.dorsavia.launchutils.LogRedirector;
import com.dorsavia.psrv.common.VersionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Optional;
import java.util.Properties;

public class AgentLauncher {

    private final AgentOptions opt;
    private final String rootURL;

    public static final String LAUNCHER_VERSION = VersionUtil.getAppVersion("psrv-agent");

    public AgentLauncher(AgentOptions opt) {
        this.opt = opt;
        this.rootURL = opt.getHttpProtocol() + "://" + opt.getHost() + ":" + opt.getPort();
    }

    public static void main(String[] args) {
        // Captured before setUpLogging may redirect System.out, so a failure's stack trace still
        // reaches the original console.
        PrintStream realOut = System.out;
        try {
             AgentOptions opt = new AgentOptions(args);
             setUpLogging(realOut, opt);

             // install agent script in background once the launcher has started.
             AgentScriptInstaller installer = new AgentScriptInstaller(opt);
             new AgentLauncher(opt).start();
             new Thread(installer::doBackgroundInstall, "script-installer").start();
        } catch (AgentOptions.Usage u) {
            // In the shown code Usage comes only from option parsing, which runs before logging is
            // redirected, so this message still goes to the console.
            System.out.println(u.getMessage());
            System.exit(1);
        } catch (Exception ex) {
            ex.printStackTrace(realOut);
            System.exit(1);
        }
    }

    public static void setUpLogging(PrintStream realOut, AgentOptions opt) throws FileNotFoundException {
        File logDir = opt.getHome().resolve("logs").toFile();
        LogRedirector red = new LogRedirector("agent", logDir);

        boolean dumpToStd = Boolean.getBoolean("dumpToStd");

        // When logging.rollSize is set, the log directory and base file name are published as
        // system properties and stdout gets the .out extension, all before setupLogging runs.
        String rollSize = System.getProperty("logging.rollSize");
        if (rollSize != null) {
            System.setProperty("logging.baseDir", logDir.getAbsolutePath());
            System.setProperty("logging.filename", "agent");
            System.out.println("Log rolling is enabled : rollSize = " + rollSize);
            red.setStdOutExt(".out");
        }

        red.setupLogging(dumpToStd);

        // The console only gets these hints when output is redirected; with -DdumpToStd=true
        // nothing extra is printed here.
        if (!dumpToStd) {
            realOut.println("Agent launcher version " + AgentLauncher.LAUNCHER_VERSION);
            realOut.println("Writing stdout in " + red.getStdOutFile() + " and stderr in " + red.getStdErrFile());
            realOut.println("Use -DdumpToStd=true to keep std/err output");
        }
    }

    public void start() throws Exception {
        // The boot request carries host, encoded home and optional hostId; boot.properties under
        // the agent home is the local file handed to the download helper.
        Properties info = Downloader.getBootProperties(rootURL+getBootURL(opt), opt.getHome().resolve("boot.properties"));
        LaunchInfo launchInfo = new LaunchInfo(info);
        Class<?> main = Downloader.buildClassPath(launchInfo, rootURL + "/jars", opt.getJarDir(), getClass().getClassLoader(), opt.isLocal()).loadClass(launchInfo.mainClass);
        Method m = main.getMethod("main", String[].class);
        // The String[] is wrapped in an Object[] so reflection passes it as the single main
        // argument instead of spreading it as varargs.
        m.invoke(null, new Object[]{launchInfo.args});
    }


    public static String getBootURL(AgentOptions opt) throws UnsupportedEncodingException {
        // Example: host srv, home /opt/agent, no hostId gives
        // "/boot?host=srv&home=%2Fopt%2Fagent"; with hostId 42 it ends "&hostId=42".
        String hostIdArg = Optional.ofNullable(opt.getHostId()).map(h -> "&hostId=" + h).orElse("");
        return String.format("/boot?host=%s&home=%s%s", opt.getHost(), URLEncoder.encode(opt.getHome().toString(), "UTF-8"), hostIdArg);
    }
}
