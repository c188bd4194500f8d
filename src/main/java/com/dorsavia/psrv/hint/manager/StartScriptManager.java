/*
 * Acts as the hint source for the launch setup and routes crontab installs, jar uploads and
 * reboots to ScriptInstaller and the server's managers. compute adds at most one NoCronTabHint,
 * for the first missing piece in the order script, jar, crontab. It then compares the current jar
 * version with the first listed jar. installCronTab and uploadPsrvJar change disk state and then
 * recompute the hint list so hints reflect it.
 */
package com.dorsavia.psrv.hint.manager;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.hint.hints.NoCronTabHint;
import com.dorsavia.psrv.hint.hints.PsrvOutOfDateHint;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.hint.tool.HintManager;
import com.dorsavia.psrv.http.BootHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;

public class StartScriptManager implements HintManager{

    private final static Log log = Logging.get(StartScriptManager.class);

    private final ProcessServer srv;
    private final ScriptInstaller scriptInstaller;
    private final Path home;

    public StartScriptManager(ProcessServer srv, ScriptInstaller scriptInstaller){
        this.srv = srv;
        this.home = srv.opt.getHome().toPath();
        this.scriptInstaller = scriptInstaller;
    }

    public boolean isScriptExtracted(){
        return scriptInstaller.isScriptExtracted();
    }

    public boolean isJarExtracted(){
        return scriptInstaller.isJarExtracted();
    }

    public boolean isCrontabInstalled(){
        String ct = srv.getCronTabManager().getCronTab();
        // Counts as installed only when the crontab text contains "bash " followed by the home
        // path, the form the sample uses.
        return ct != null  && ct.contains("bash "+srv.opt.getHome());
    }

    /**
     * Exposed to Jackson; on a read failure the error text is returned as the value instead of
     * throwing.
     */
    @JsonProperty
    public String getSampleCronTab(){
        try {
            String sample = new String(Files.load("/psrv/scripts/crontab_sample"));
            sample = sample.replace("%HOME%", home.toAbsolutePath().toString());
            sample = sample.replace("%JAVA%", getJava());
            return sample;
        } catch (IOException e) {
            log.error(e);
            return "ERROR: " + e;
        }
    }

    private String getJava() {
        return Paths.get(getJavaHome(), "bin", "java").toString();
    }

    /**
     * JAVA_HOME wins when set; otherwise java.home is used, and a path ending in jre whose parent
     * has a bin directory is lifted to the parent, e.g. /opt/jdk/jre becomes /opt/jdk.
     */
    private String getJavaHome() {
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome == null){
            javaHome = System.getProperty("java.home");
            Path hom = new File(javaHome).toPath();
            if (hom.getFileName().toString().equalsIgnoreCase("jre")){
                if (hom.getParent().resolve("bin").toFile().exists()){
                    javaHome = hom.getParent().toString();
                }
            }
        }
        return javaHome;
    }

    /**
     * The crontab is set first, then any missing script or jar is extracted so the entry has
     * something to run, and hints are recomputed last.
     */
    public void installCronTab( String data) throws IOException {
        srv.getCronTabManager().setCronTab(data);
        if (!isScriptExtracted()){
            scriptInstaller.extractScript();
        }
        if (!isJarExtracted()){
            scriptInstaller.extractPsrvJar();
        }
        getHints().computeHints();
    }

    private HintListManager getHints() {
        return srv.getHints().getPsrvHints();
    }

    private void checkPsrvVersion() throws IOException {
        String current = scriptInstaller.getCurrentPsrvVersion();

        List<String> versions = scriptInstaller.getPsrvVersions();
        if (log.isDebugEnabled()) {
            log.debug("Jars found in PSRV jars dir: %s current version %s ", versions, current);
        }
        // With no recorded version, the first listed jar is adopted and stored, so that version
        // triggers no out-of-date hint.
        if (current == null && !versions.isEmpty()) {
            current = versions.get(0);
            scriptInstaller.setCurrentPsrvVersion(current);
        }

        // A current version that differs from the first listed jar, including an unset one when
        // the list is non-empty, yields an out-of-date hint.
        if (!versions.isEmpty() && !Objects.equals(current, versions.get(0))) {
            getHints().addHint(new PsrvOutOfDateHint(current, versions.get(0)));
        }
    }

    public void uploadPsrvJar(String fileName, InputStream in) throws IOException {
        scriptInstaller.uploadPsrvJar(fileName, in);
        getHints().computeHints();
    }

    public PsrvVersionInfo getVersionInfo() {
        return scriptInstaller.getVersionInfo();
    }

    public void reboot(String targetPsrvVersion) throws Exception {
        // The peer is rebooted before the local script runs.
        srv.getFailoverManager().rebootPeer();
        scriptInstaller.reboot(targetPsrvVersion);
    }

    @Override
    public void compute(HintListManager list) {
        // The else-if chain reports only the first missing step; the jar check applies only when
        // running as an executable jar.
        if (!isScriptExtracted()){
            list.addHint(new NoCronTabHint("script not extracted"));
        }else if (!isJarExtracted() && BootHandler.isExecutableJar()){
            list.addHint(new NoCronTabHint("jar not extracted"));
        }else if (!isCrontabInstalled()) {
            list.addHint(new NoCronTabHint("crontab not configured"));
        }
        try {
            checkPsrvVersion();
        } catch (IOException e) {
            log.error(e);
        }
    }
}
