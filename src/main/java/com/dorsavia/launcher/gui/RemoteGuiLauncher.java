/*
 * Boots a GUI client process against a process server. It picks a process id, fetches that
 * process's boot properties, purges old files, allocates a run number, publishes connection
 * settings as cs.* system properties, and forks the client through ClientProcess. A
 * LoadingProgress window shared by every step reports progress and any error. Once the forked
 * process reports its pid, a GUIRemoteManagement is created and registered with the app context,
 * so dispose tears it down along with the context. The steps in boot0 run in order because each
 * uses results of the ones before.
 */
package com.dorsavia.launcher.gui;

import com.dorsavia.agent.utils.SysUtil;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.ixs.parse.PropertiesResolver;
import com.dorsavia.launcher.mgmt.GUIRemoteManagement;
import com.dorsavia.launchutils.Downloader;
import com.dorsavia.launchutils.JDKVersion;
import com.dorsavia.launchutils.ProgressInfo;
import com.dorsavia.launchutils.RunInfoHelper;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.CS;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Launcher booting a GUI process remotely.
 */
public class RemoteGuiLauncher implements Disposeable {
    private static final Log log = Logging.get(RemoteGuiLauncher.class);

    public static final String LAUNCHER_CLASS = "com.dorsavia.soa.launcher.GUILauncher";

    private final GUILauncherOptions opt;
    private final String  rootURL;
    private final DefaultAppContext ctx;
    private       LoadingProgress   progress;
    private       GUIRemoteManagement remote;
    /**
     * Set in boot0; getArgs dereferences it, so it fails before boot has run.
     */
    private       ClientProcess     clientProcess;

    public RemoteGuiLauncher(GUILauncherOptions opt) {
        this.opt = opt;
        rootURL = opt.getRootUrl();
        ctx = new DefaultAppContext();
    }

    public void setProgress(LoadingProgress progress) {
        this.progress = progress;
    }

    /**
     * Boots the launcher.
     *
     * @param args the command line options
     */
    public static void main(String[] args) throws Exception {
        try {
            // A main launched by the JVM has only itself and getStackTrace on the stack, so a
            // deeper stack is taken as a call from a test harness, which makes boot rethrow
            // failures.
            boolean inJunit = Thread.currentThread().getStackTrace().length > 2;
            new RemoteGuiLauncher(new GUILauncherOptions(args)).boot(inJunit);
        } catch (GUILauncherOptions.Usage u) {
            System.out.println(u.getMessage());
            System.exit(1);
        }
    }

    public void boot(boolean inJunit) throws Exception {
        // A window supplied through setProgress is kept; otherwise a default one is created.
        if (progress == null) {
            progress = new LoadingProgress();
        }
        progress.showCenter();
        try {
            Callable<Object> blockerCall = boot0();
            progress.done();
            blockerCall.call();
        } catch (Throwable e) {
            progress.setError(e.getMessage());
            log.error(e, e);
            if (inJunit) {
                throw e;
            }
        }
    }

    private Callable<Object> boot0() throws Exception {
        String processId = selectProcessId();

        Properties process = resolveProcess(processId);

        String jarUrl = Downloader.getJarsRootUrl(rootURL, opt.getBackupHost(), opt.getBackupHttpPort(), process);

        // Example: root ~/Horizon/Launcher and id p1 give the process dir …/p1 and run records in
        // …/p1/runs/p1.
        Path processDir = opt.getRootDir().toPath().resolve(processId);
        Path infoDir = processDir.resolve("runs").resolve(processId);
        // A purgeDays of zero or less skips purging entirely.
        if (opt.getPurgeDays() > 0) {
            PurgeTool.purgeOldFiles(processDir, infoDir, opt.getPurgeDays());
        }

        RunInfoHelper runs = new RunInfoHelper(infoDir);
        int runId = runs.getNewRunId();

        // System properties are set here, before the fork, and the same Properties object is
        // passed on to the fork and to the management callback.
        Properties cs = setSOASystemProperties(processId, runId, process);

        // logDir uses forward slashes even on Windows, and startTime has the form
        // yyyyMMdd-HHmm-ss.
        Properties resolverSettings = PropUtils.create(
            "runId", runId,
            "jarURL", jarUrl,
            "host", opt.getHost(),
            "startTime", new SimpleDateFormat("yyyyMMdd-HHmm-ss").format(new Date()),
            "logDir", processDir.resolve("logs").toFile().getAbsolutePath().replace('\\', '/'),
            "processId", processId,
            "jdkVersion", process.get("jdkVersion")
        );

        PropertiesResolver resolver = new PropertiesResolver(resolverSettings);

        clientProcess = new ClientProcess(processId, runId, opt, resolver, this::addProgressInfo);

        // The callback receives the forked process id; an exception there is only logged and is
        // not propagated to boot.
        return clientProcess.forkLater(process, jarUrl, cs, pid -> {
            try {
                remote = new GUIRemoteManagement(ctx, processDir, clientProcess.logDir, runId, cs, pid);
                ctx.addDisposeable(remote);
                remote.start();
            } catch (Exception e) {
                log.error(e);
            }
        });
    }

    public GUIRemoteManagement getRemote() {
        return remote;
    }

    private Properties setSOASystemProperties(String processId, int runId, Properties process) {
        // The literal ${host} in the server-supplied URLs is replaced with the -host value.
        String configUrl = process.getProperty("configUrl").replace("${host}", opt.getHost());
        String repositoryUrl = process.getProperty("repositoryUrl").replace("${host}", opt.getHost());
        String clientProcessId = process.getProperty("clientProcessId");

        // Built from the options' protocol, host and port, not from the process's own port
        // property.
        String docUrl = opt.getHttpProtocol() + "://" +
                opt.getHost() + ":" + opt.getHttpPort() +
                "/api/doc/distrib/" +
                process.getProperty("psrv.distribution.id") + "/" + process.getProperty("psrv.distribution.version") +
                "/user/";

        Properties cs = PropertiesUtils.create(
                CS.PROCESS_ID, processId,
                CS.RUN_ID, Integer.toString(runId),
                CS.HOST, opt.getHost(),
                CS.PORT, process.getProperty("port"),
                CS.NETWORK, opt.getNetwork(),
                CS.CLIENT_PROCESS_ID, clientProcessId,
                "configUrl", configUrl,
                "repositoryUrl", repositoryUrl,
                "docUrl", docUrl,
                "configSavePath", opt.getRootDir().toPath().resolve("boot-" + processId + "-config.xml").toString()
        );
        // With a backup server defined, a main config URL answering 200 means the backup host and
        // port are copied through. Otherwise main and backup swap: the backup becomes the cs host
        // and port, overwriting the -host value set above, and the main one becomes the backup.
        if (process.containsKey("backup.host")) {
            if (isMainActive(configUrl)) {
                copy(process, CS.BACKUP_HOST, cs, CS.BACKUP_HOST);
                copy(process, CS.BACKUP_PORT, cs, CS.BACKUP_PORT);
            } else {
                copy(process, CS.HOST, cs, CS.BACKUP_HOST);
                copy(process, CS.PORT, cs, CS.BACKUP_PORT);
                copy(process, CS.BACKUP_HOST, cs, CS.HOST);
                copy(process, CS.BACKUP_PORT, cs, CS.PORT);
            }
        }
        cs.forEach((key, value) -> {
            // SOA CS key is 'cs.' + relative name
            System.setProperty("cs." + key, (String) value);
        });
        return cs;
    }

    private static void copy(Properties src, Property<?> srcPty, Properties dst, Property<?> dstPty) {
        // A property missing from src is written as an empty string.
        dst.setProperty(dstPty.getName(), src.getProperty(srcPty.getName(), ""));
    }

    /**
     * Only HTTP 200 counts as active; any IOException, including an unreachable host, yields
     * false.
     */
    private boolean isMainActive(String url) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            try {
                return urlConnection.getResponseCode() == 200;
            } finally {
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    private Properties resolveProcess(String processId) throws Exception {
        progress.onStartResolve();

        String userName = System.getProperty("user.name");

        String url = String.format("%s/launcher-boot/%s?user.name=%s&network=%s&jdkVersion=%s&system=%s",
                rootURL, processId, URLEncoder.encode(userName, "UTF-8"), opt.getNetwork(), getJdkVersion(), SysUtil.getSystem());

        // The boot properties file path differs per process and per user, under the root dir.
        Path propFile = opt.getRootDir().toPath().resolve("boot-" + processId + "-" + userName);
        return Downloader.getBootProperties(url, propFile);
    }

    private void addProgressInfo(ProgressInfo progressInfo) {
        // Integer percent: current 3 of total 8 gives 37; a total of zero throws
        // ArithmeticException.
        progress.addProgress(progressInfo.info, 100 * progressInfo.current / progressInfo.total);
    }

    private String selectProcessId() throws Exception {
        // A -processId option wins; otherwise the server's process list is consulted, and the
        // choice is written to <root>/processId.
        if (opt.getProcessId() != null) {
            return opt.getProcessId();
        }

        Path processIdFile = opt.getRootDir().toPath().resolve("processId");
        try {
            // The parent is created so that the id file can be written at the end.
            if (!Files.exists(processIdFile.getParent())) {
                Files.createDirectories(processIdFile.getParent());
            }
            Properties list = new Properties();
            try (InputStream in = open("/launcher-boot")) {
                list.load(in);
            }
            // The list holds process.len plus process.N.id and process.N.name for N from 0; with
            // exactly one process, index 0 is taken without a dialog.
            int count = Integer.parseInt(list.getProperty("process.len"));
            int selectedIndex = 0;
            if(count != 1) {
                selectedIndex = SelectProcessDialog.selectProcessId(list, count, progress);
                if (selectedIndex == -1) {
                    // Cancelling the dialog ends the JVM with status 1.
                    System.exit(1);
                }
            }
            progress.setProcessName(list.getProperty("process." + selectedIndex + ".name"));
            String processId = list.getProperty("process." + selectedIndex + ".id");
            Files.write(processIdFile, Collections.singletonList(processId));
            return processId;
        } catch (IOException e) {
            log.debug("Read processId used from " + processIdFile);
            return Files.readAllLines(processIdFile).get(0);
        }
    }

    private InputStream open(String path, Object... args) throws IOException {
        // path is a format pattern filled with args and then appended to rootURL.
        return new URL(rootURL + String.format(path, args)).openStream();
    }

    @Override
    public void dispose() throws Exception {
        // Disposes the GUIRemoteManagement registered in boot0, if one was created.
        ctx.dispose();
    }

    public List<String> getArgs() {
        return clientProcess.getArgs();
    }

    public static String getJdkVersion() {
        return JDKVersion.getJdkVersion();
    }
}
