/*
 * Manages the on-disk layout under the home directory: the launch script at home/psrv, and under
 * home/var the PID file, a jars directory and a psrv-version file. The psrv-version file holds the
 * file name of the current jar inside the jars directory, so "version" here means a jar file name
 * such as psrv-x.jar. init writes the PID, extracts the script and copies qualifying jars from the
 * classpath. setCurrentPsrvVersion, getCurrentPsrvJar and reboot then work off that version file.
 * reboot hands the restart to the extracted script.
 */
package com.dorsavia.psrv.hint.manager;

import com.dorsavia.agent.utils.SysUtil;
import com.dorsavia.io.Files;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.http.BootHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ScriptInstaller {

    private final static Log log = Logging.get(ScriptInstaller.class);

    /**
     * Classpath jars at or under this many bytes are not taken as the psrv jar by extractPsrvJar.
     */
    private final static long MIN_PSRV_JAR_SIZE = 5_000_000L;

    private final Path home;
    private final CSOptions opt;
    private final int runId;

    /**
     * Leaves opt null and runId 0, so reboot, which reads opt.getBash(), needs the CSOptions
     * constructor.
     */
    @Deprecated
    public ScriptInstaller(Path home){
        this.home = home;
        this.opt = null;
        this.runId=0;
    }

    public ScriptInstaller(CSOptions opt, int runId){
        this.home = opt.getHome().toPath();
        this.opt = opt;
        this.runId=runId;
    }

    /**
     * Steps run in order and share one try, so an IOException from writePid also skips script and
     * jar extraction; errors are logged, not thrown.
     */
    public void init() {
        try {
            writePid();
            extractScript();
            // The jar is copied only when the current one is missing and the process was started
            // as an executable jar.
            if (!isJarExtracted() && BootHandler.isExecutableJar()) {
                extractPsrvJar();
            }
        } catch (IOException ex) {
            log.error("Error while initializing start script", ex);
        }
    }

    public boolean isScriptExtracted(){
        return scriptFile().exists();
    }

    public File scriptFile(){
        return home.resolve("psrv").toFile();
    }

    public boolean isJarExtracted(){
        return getCurrentPsrvJar().toFile().exists();
    }

    public void writePid() throws IOException {
        File f = pidFile().toFile();
        Files.createEnclosingDir(f);
        Files.store(f, String.valueOf(SysUtil.getPid()).getBytes());
        log.info("Wrote PID in " + f);
    }

    private Path pidFile() {
        return var().resolve("psrv.pid");
    }

    /**
     * A single-entry classpath that is a regular file is taken as the running jar; a multi-entry
     * classpath, or one that is not a file, falls back to the current versioned jar.
     */
    public Path getRuntimePsrvJar() {
        String cp = System.getProperty("java.class.path");
        if (!cp.contains(File.pathSeparator)) {
            Path runtime = Paths.get(cp);
            if (java.nio.file.Files.isRegularFile(runtime)){
                return runtime;
            }
        }
        Path current = getCurrentPsrvJar();
        log.warn("classpath is not usable as psrv.jar, using " + current + " instead");
        return current;
    }

    /** return the current psrv versioned jar */
    public Path getCurrentPsrvJar() {
        String v = getCurrentPsrvVersion();
        return psrvJarFile(v);
    }

    /**
     * Comparing canonical paths skips copying a file onto itself, such as when the running jar
     * already lives in the jars directory.
     */
    private void copyFile(File src, File dest) throws IOException {
        Files.createEnclosingDir(dest);
        if (!src.getCanonicalPath().equals(dest.getCanonicalPath())){
            Files.copy(src, dest);
        }
    }

    public void uploadPsrvJar(String fileName, InputStream in) throws IOException {
        log.info("Uploading PSRV jar : " + fileName);
        // resolveInJarDir throws IllegalArgumentException for names that leave the jars directory,
        // so the stream is not read in that case.
        File targetFile = resolveInJarDir(fileName).toFile();
        Files.createEnclosingDir(targetFile);
        Utils.pipe(in, new FileOutputStream(targetFile),true);
    }

    public void extractScript() throws IOException {
        File f = scriptFile();
        // Overwrites the script from the bundled resource on every call, then tries to mark it
        // executable for its owner only.
        Files.store(f, Files.load("/psrv/scripts/psrv"));
        if (!f.setExecutable(true, true)) {
            log.warn("Cannot set executable permission to " + f);
        }
    }

    /**
     * Returns only names ending in .jar, ordered by RevisionComparator.REVERSED; a missing
     * directory or a listing error gives an empty list.
     */
    public List<String> getPsrvVersions() {
        if (psrvJarDir().toFile().exists()) {
            try (Stream<Path> s = java.nio.file.Files.list(psrvJarDir())) {
                return s.map(Path::toFile)
                    .map(File::getName)
                    .filter(n -> n.endsWith(".jar"))
                    .sorted(RevisionComparator.REVERSED)
                    .collect(Collectors.toList());
            } catch (IOException e) {
                log.error(e);
            }
        }
        return Collections.emptyList();
    }

    public PsrvVersionInfo getVersionInfo() {
        return new PsrvVersionInfo(getCurrentPsrvVersion(), getPsrvVersions());
    }

    /**
     * A non-null v must name an existing jar in the jars directory, or setCurrentPsrvVersion
     * throws before the script runs.
     */
    public void reboot(String v) throws Exception {
        if (v != null) {
            setCurrentPsrvVersion(v);
        }
        log.info("Rebooting with version: %s", getCurrentPsrvVersion());
        ProcessBuilder pb = new ProcessBuilder(opt.getBash(), "-x", "psrv", "reboot")
            .directory(this.home.toFile());
        pb.redirectErrorStream(true);
        // The timestamp and runId make each reboot log name distinct, e.g.
        // logs/reboot-r3-<yyyyMMdd-HHmm-ss>.log.
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmm-ss").format(new Date());
        Path out = home.resolve("logs").resolve("reboot-r" + runId + "-" + timeStamp + ".log");
        Files.createEnclosingDir(out.toFile());
        pb.redirectOutput(out.toFile());
        if (log.isDebugEnabled()) {
            pb.environment().put("DEBUG", "1");
        }
        // Blocks until the script exits; on a non-zero status the whole merged output file is read
        // back into the error log.
        int status = pb.start().waitFor();
        if (status != 0) {
            log.error("Reboot failed with status %d\n%s", status, new String(Files.load(out.toString())));
        }
    }

    /**
     * Takes the first classpath entry that exists and is over 2,000,000 bytes, installs it under
     * psrvVersion as the current jar, then deletes the PID file.
     */
    public void installFakeJar(String psrvVersion) throws IOException {
        Predicate<String> isPsrvJar = f -> {
            File file = new File(f);
            return file.exists() && file.length() > 2_000_000;
        };

        String name = Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(isPsrvJar)
            .findFirst().orElseThrow(() -> new IllegalStateException("No fake psrv jar found"));
        copyJarFromClassPath(new File(name), psrvVersion);
        java.nio.file.Files.deleteIfExists(pidFile());
    }

// ---------------------------------------- impl ----------------------------------------

    protected Path psrvJarFile(String version) {
        // With no version file the name falls back to psrv.jar.
        String name = version != null ? version : "psrv.jar";
        return psrvJarDir().resolve(name);
    }

    private Path psrvJarDir() {
        return var().resolve("jars");
    }

    private Path resolveInJarDir(String name) {
        // Both sides are normalized before the prefix test, so "../x.jar" resolves outside the
        // directory and is rejected, as is an empty name that resolves to the directory itself.
        Path dir = psrvJarDir().toAbsolutePath().normalize();
        Path p = dir.resolve(name).normalize();
        if (!p.startsWith(dir) || p.equals(dir)) {
            throw new IllegalArgumentException("Invalid jar name: " + name);
        }
        return p;
    }

    /** Return the current psrv version */
    public String getCurrentPsrvVersion() {
        File f = versionFile();
        try {
            // Any read failure is logged and reported as null, the same as having no version file.
            return f.exists() ? new String(Files.load(f.getAbsolutePath())) : null;
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    private File versionFile() {
        return var().resolve("psrv-version").toFile();
    }

    private Path var() {
        return home.resolve("var");
    }

    void copyJarFromClassPath(String f){
        File jar = new File(f);
        copyJarFromClassPath(jar, jar.getName());
    }

    /**
     * Every qualifying entry is copied and made current in classpath order, so when several match,
     * the last one becomes the current version.
     */
    public void extractPsrvJar() {
        String classpath = System.getProperty("java.class.path");
        Stream.of(classpath.split(File.pathSeparator))
            .filter(ScriptInstaller::isPsrvJar)
            .forEach(this::copyJarFromClassPath);
    }

    /**
     * A jar qualifies when its name starts with psrv, ends with .jar and it is larger than
     * MIN_PSRV_JAR_SIZE.
     */
    private static boolean isPsrvJar(String f) {
        File file = new File(f);
        String name = file.getName();
        return name.startsWith("psrv") && name.endsWith(".jar")
            && file.exists() && file.length() > MIN_PSRV_JAR_SIZE;
    }

    /**
     * The copy precedes setCurrentPsrvVersion because that method rejects names with no file in
     * the jars directory.
     */
    private void copyJarFromClassPath(File jar, String versionedJar) {
        try {
            copyFile(jar, psrvJarDir().resolve(versionedJar).toFile());
            setCurrentPsrvVersion(versionedJar);
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * Only a regular file already inside the jars directory can become current; the stored value
     * is the name as given, not the resolved path.
     */
    void setCurrentPsrvVersion(String versionedJar) throws IOException {
        File jar = resolveInJarDir(versionedJar).toFile();
        if (!jar.exists() || !jar.isFile()){
            throw new IllegalArgumentException("Jar does not exist: " + jar);
        }
        Files.store(versionFile(), versionedJar.getBytes());
    }

}
