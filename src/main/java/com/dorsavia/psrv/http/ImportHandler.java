/*
 * Installs service packs and uploads the psrv jar over HTTP. A service pack comes either from a
 * named file in the service pack directory, or from the request body, which is streamed to a temp
 * file, checked to contain service-pack.xml, installed and then deleted. Both service-pack paths
 * run as activities through srv.notif.run and share install(), which runs the upload inside a
 * repository commit and then pushes jars through the failover manager.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.launchutils.Utils;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.UploadServicePack;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.notif.ActivityManager;

import flak.App;
import flak.Query;
import flak.Request;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class ImportHandler extends AbstractHandler {
    /**
     * Used to reach the current request from inside the upload activity.
     */
    private final App app;

    public ImportHandler(ProcessServer srv, App app) {
        super(srv);
        this.app = app;
    }

    @Route("/api/repository/installServicePack")
    @Post
    @WithPermission("INSTALL")
    @JSON
    public void installServicePack() throws Exception {
        Map<String, Object> map = readMap();
        String fileName = (String) map.get("fileName");
        // The file check runs inside the activity, so a bad name or a missing file is reported as
        // an activity failure; the watcher marks the file installed only after install returns.
        srv.notif.run("Installing service pack", act -> {
            File file = checkSPFile(fileName);
            try (InputStream in = new FileInputStream(file)) {
                install(act, in, "Install service pack " + fileName);
            }
            srv.getServicePackWatcher().setInstalled(file);
        });
    }

    private File checkSPFile(String fileName) {
        // Rejects names with "..", "/" or "\\" so the file stays directly inside the service pack
        // directory; e.g. "../x.zip" and "sub/x.zip" are both refused.
        if (fileName == null || fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            throw new IllegalArgumentException("Invalid file");
        }
        File file = new File(srv.opt.getServicePackDir(), fileName);
        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist");
        }
        return file;
    }

    private void install(ActivityManager act, InputStream in, String msg) {
        ZipInputStream zip = new ZipInputStream(in);
        // The zip is read entirely within the commit, and jars are pushed only after the commit
        // call returns.
        repo.gt().commit(() -> new UploadServicePack(srv).uploadServicePack(act, zip), msg);
        srv.getFailoverManager().pushJars();
    }

    @Route("/api/repository/uploadServicePack")
    @Post
    @WithPermission("INSTALL")
    public void uploadServicePack() {
        srv.notif.run("Uploading service pack", act -> {
            act.progress("Saving to local file");
            // The temp name is unique per millisecond, e.g. "spk-1700000000000.tmp".
            File tmp = new File(srv.tmpDir, "spk-" + System.currentTimeMillis() + ".tmp");
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                // The whole body is saved first because checkSpkValid reads the entry list from
                // the file before anything is installed.
                Utils.pipe(app.getRequest().getInputStream(), out, false);
            }
            try {
                checkSpkValid(tmp);
                try (InputStream in = new BufferedInputStream(new FileInputStream(tmp))) {
                    install(act, in, "Upload service pack");
                }
            } finally {
                // The temp file is deleted whether validation or install succeeds or throws.
                FileUtil.delete(tmp);
            }
        });
    }

    private static void checkSpkValid(File file) throws IOException {
        // The archive is accepted only if one of its entry names is exactly "service-pack.xml".
        if (!FileUtil.readZipEntries(file.toPath()).contains("service-pack.xml"))
            throw new RuntimeException("Invalid service pack");
    }

    @Route("/api/uploadPsrvJar")
    @Post
    @WithPermission("CONFIG_PSRV")
    @JSON
    public void uploadPsrvJar(Query q, Request req) throws IOException {
        String fileName = q.get("fileName");
        // matches() must cover the whole name, so "psrv-x.jar" passes while "my-psrv.jar" or
        // "psrv.jar.bak" are refused.
        if (fileName == null || !fileName.matches("psrv.*\\.jar"))
            throw new IllegalArgumentException("Invalid file: " + fileName);
        // Spaces become '+', e.g. "psrv 2.jar" is stored as "psrv+2.jar".
        fileName = fileName.replace(' ', '+');
        srv.getStartScriptManager().uploadPsrvJar(fileName, req.getInputStream());
    }
}
