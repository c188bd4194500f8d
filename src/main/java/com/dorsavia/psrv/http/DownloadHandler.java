/*
 * Serves the agent jar, the launcher jar and the agent start script, none of which need a login.
 * Each jar is packaged as a /lib/<name>.jar.zip classpath resource. The first request for it
 * copies the jar to <jar cache>/boot/<name>.jar, and the path is remembered per module name so
 * later requests stream the same file. The script is loaded from a classpath resource through
 * ScriptLoader, which is set up with the boot options and the current request.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.util.zip.FileUtil;

import flak.Request;
import flak.Response;
import flak.annotations.Route;
import flak.login.LoginNotRequired;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadHandler {
    private static final Log log = Logging.get(DownloadHandler.class);

    /**
     * Maps a module name to the path of its extracted jar. The synchronized wrapper also locks
     * computeIfAbsent, so each module is extracted at most once even under concurrent downloads.
     */
    private final Map<String, String> agentJars = Collections.synchronizedMap(new HashMap<>());

    private final PsrvBoot boot;

    public DownloadHandler(PsrvBoot boot) {
        this.boot = boot;
    }

    @Route("/api/download/agent.jar")
    @LoginNotRequired
    public InputStream getBootAgentJar(Response response) throws Exception {
        response.addHeader("Content-Type", "application/java-archive");
        return new FileInputStream(getAgentJarFile());
    }

    public File getAgentJarFile() {
        return getRemoteLauncherFile("psrv-agent");
    }

    @Route("/api/download/agent.sh")
    @LoginNotRequired
    public String getAgentStartScript(Request r) throws Exception {
        return new ScriptLoader().autoReplace(boot.opt, r).loadScript("/psrv/scripts/agent.sh");
    }

    private File getRemoteLauncherFile(String module) {
        // Later calls return the remembered path without checking that the file still exists.
        String remoteLauncherJar = agentJars.computeIfAbsent(module, this::createEmbeddedJar);

        if (remoteLauncherJar == null) {
            throw new IllegalStateException("No " + module + ".jar found in classpath");
        }

        return new File(remoteLauncherJar);
    }

    private String createEmbeddedJar(String jarName) {
        Path jarDir = getJarDir();
        File file = jarDir.resolve(jarName+".jar").toFile();

        try(InputStream fin = getClass().getResourceAsStream("/lib/"+jarName+".jar.zip")) {
            // Without the resource, the path of a jar left in the cache by an earlier run is
            // returned; opening it fails later if no such file exists.
            if (fin == null) {
                log.warn("Module %s not found in class path. Maybe PSRV is running in DEV mode? Returning cached file.", jarName);
            } else {
                FileUtil.mkdirs(file.getParentFile());
                // FileOutputStream truncates any earlier copy before the resource is written.
                Files.pipe(fin, new FileOutputStream(file));
            }
        } catch (IOException e) {
            // Because computeIfAbsent stores nothing when the function throws, the next request
            // for the module retries the extraction.
            throw new IllegalStateException("Unable to create jar from resource: "+jarName);
        }
        return file.toString();
    }

    private Path getJarDir()
    {
        return boot.opt.getPsrvJarCache().toPath().resolve("boot");
    }

    @Route("/api/download/launcher.jar")
    @LoginNotRequired
    public InputStream getLauncherJar(Response response) throws Exception {
        response.addHeader("Content-Type", "application/java-archive");
        return new FileInputStream(getRemoteLauncherFile("psrv-launcher"));
    }

    @Route("/download/launcher.jar")
    @LoginNotRequired
    public InputStream getLauncherJarOldPath(Response response) throws Exception {
        // Kept for clients of the old URL; it serves the same file as /api/download/launcher.jar.
        log.warn("Path deprecated: use /api/download/launcher.jar");
        return getLauncherJar(response);
    }

}
