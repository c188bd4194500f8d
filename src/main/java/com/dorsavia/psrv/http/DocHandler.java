/*
 * Serves documentation over HTTP: a plain-text route listing, the release notes as raw Markdown or
 * rendered HTML, the server's own manual and the installed distributions' docs. The server manual
 * ships as a zip nested in the running jar. The first request for it unpacks that zip into
 * psrvDocPath/psrv-<version>, and later requests reuse the unpacked files. Distribution docs are
 * read straight from docPath/<distrib>/<version>, with the requested path kept inside that
 * directory. HTML responses get the doc security headers from HttpHeaderUtil; other files get a
 * Content-Type header looked up from the path.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.util.zip.SandBoxedFiles;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import flak.App;
import flak.HttpException;
import flak.Response;
import flak.annotations.Route;
import flak.backend.jdk.RouteDumper;
import flak.login.LoginNotRequired;
import flak.plugin.resource.DefaultContentTypeProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.jetbrains.annotations.Nullable;

public class DocHandler extends AbstractHandler {
    private static final Log log = Logging.get(DocHandler.class);
    /**
     * Looks up a Content-Type from the requested path; for a psrvdoc file with no known type, only
     * a warning is logged and no header is added.
     */
    public static final DefaultContentTypeProvider TYPE_PROVIDER = new DefaultContentTypeProvider();

    private final App app;

    private final Path docPath;

    /**
     * Holds one unpacked tree per server version (psrv-<version>/app) and a temporary copy of the
     * nested doc zip under lib/.
     */
    private final Path psrvDocPath;

    public DocHandler(ProcessServer srv, App app) {
        super(srv);
        this.app = app;
        this.docPath = srv.opt.getDocPath();
        this.psrvDocPath = new File(srv.opt.getHome(), "psrv-doc").toPath();
    }

    @Route("/api/doc/routes")
    public String getRoutes() {
        StringBuilder s = new StringBuilder();

        // RouteDumper writes the listing of the app's routes into s, and the result becomes the
        // response text.
        return new RouteDumper()
                .dumpRoutes(this.app, s)
                .toString()
                ;
    }

    @Route("/api/doc/releaseNotes")
    public InputStream getReleaseNotes() throws FileNotFoundException {
        // Streams the raw Markdown; unlike the HTML route below, this one lacks LoginNotRequired.
        return Files.open("/psrv/release-notes.md");
    }

    @LoginNotRequired
    @Route("/api/doc/releaseNotes.html")
    public String getReleaseNotesHtml(Response r) throws IOException {
        HttpHeaderUtil.addSecurityHeadersForDoc(r);
        // The String is decoded with the platform default charset.
        String src = new String(Files.load("/psrv/release-notes.md"));

        // Both the parser and the renderer use the same empty option set, so plain default
        // Markdown is rendered; both are rebuilt on every request.
        MutableDataSet options = new MutableDataSet();
        Parser markdownParser = Parser.builder(options).build();
        HtmlRenderer htmlRenderer = HtmlRenderer.builder(options).build();

        return htmlRenderer.render(markdownParser.parse(src));
    }


    /**
     * Writes each file entry to docDir/<entry name>. Entries ending in "/" are directories and are
     * skipped, because extractZipEntry creates parent directories as it goes.
     */
    private void unzip(File zip, Path docDir) throws IOException {
        try(JarFile jar = new JarFile(zip) ) {
            jar.stream().forEach(entry -> {
                if (!entry.getName().endsWith("/")) {
                    extractZipEntry(jar, entry, docDir.resolve(entry.getName()));
                }
            });
        }
    }

    /**
     * IOException is rethrown unchecked so that this can run inside the lambda in unzip.
     * An existing target is replaced.
     */
    private void extractZipEntry(JarFile jar, ZipEntry entry, Path path) {
        try {
            Files.createEnclosingDir(path.toFile());
            try (InputStream in = jar.getInputStream(entry)) {
                java.nio.file.Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            ExceptUtils.throwAsUnchecked(e);
        }
    }

    @LoginNotRequired
    @Route("/api/psrvdoc")
    public InputStream getPsrvDoc(Response r) throws IOException {
        // "./" ends with "/", so the directory branch turns it into "./index.html" and the bare
        // route serves the manual's front page.
        return getPsrvDoc(r, "./");
    }

    @LoginNotRequired
    @Route("/api/psrvdoc/*path")
    public InputStream getPsrvDoc(Response r, String path) throws IOException {
        Path docDir = checkDocIsExtracted();
        String contentType;

        // A directory without a trailing slash is redirected so relative links in its index.html
        // resolve inside it; e.g. "guide" redirects to /api/psrvdoc/guide/, and that request then
        // serves "guide/index.html".
        if (docDir.resolve(path).toFile().isDirectory()) {
            if (!path.endsWith("/")) {
                r.redirect("/api/psrvdoc/"+path+"/");
                return null;
            }
            path += "index.html";
            contentType = "text/html";
        } else {
            contentType = TYPE_PROVIDER.getContentType(path);
        }

        if (contentType == null) {
            log.warn("Null content type for "+path);
        } else {
            // HTML gets the doc security headers instead of an explicit Content-Type.
            if (contentType.equals("text/html")) {
                HttpHeaderUtil.addSecurityHeadersForDoc(r);
            } else {
                r.addHeader("Content-Type", contentType);
            }
        }

        // A missing file comes out of newInputStream as NoSuchFileException and is answered with
        // 404.
        try {
            return java.nio.file.Files.newInputStream(SandBoxedFiles.safeAccess(docDir, path));
        } catch (NoSuchFileException e) {
            throw new HttpException(404, "Not found: " + path);
        }
    }

    /**
     * Synchronized so two concurrent first requests cannot unpack into the same directory at once.
     */
    private synchronized Path checkDocIsExtracted() throws IOException {
        String runningPsrvJar = BootHandler.getRunningPsrvJar();

        // With no running jar to read from, the newest existing unpacked tree is used instead.
        if (runningPsrvJar == null) {
            return anyDocDir();
        }

        // Ties the tree to the app version: version 3.2 unpacks into psrv-doc/psrv-3.2, so a new
        // version triggers a fresh extraction.
        String psrvVersion = "psrv-" + srv.getVersion().getAppVersion();
        String docZipEntryName = "lib/psrv-doc.jar.zip";
        Path docDir = psrvDocPath.resolve(psrvVersion);
        Path extractedMarker = docDir.resolve(".extracted");

        // Unpacking happens until a marker file records a complete extraction. A directory with
        // the marker is reused as is.
        if (!extractedMarker.toFile().exists()) {
            try(JarFile jar = new JarFile(runningPsrvJar)) {
                ZipEntry entry = jar.getEntry(docZipEntryName);
                if (entry == null) {
                    throw new IllegalStateException("PSRV doc jar not found");
                }

                log.info("Extracting PSRV documentation from jar %s", docZipEntryName);

                // The nested doc zip is first copied to psrv-doc/lib/psrv-doc.jar.zip because
                // JarFile reads only plain files. It is deleted beforehand and again once
                // unpacked.
                Path docZip = psrvDocPath.resolve(docZipEntryName);

                FileUtil.delete(docZip.toFile());
                extractZipEntry(jar, entry, docZip);
                unzip(docZip.toFile(), docDir);
                FileUtil.delete(docZip.toFile());
                // The marker is written only after the copy and the unzip have both succeeded. A
                // failure leaves no marker, so the next request retries and overwrites partial
                // files with REPLACE_EXISTING.
                java.nio.file.Files.createFile(extractedMarker);
            }

        }

        // The manual lives in the "app" subfolder of the unpacked tree, the same layout anyDocDir
        // looks for.
        return psrvDocPath.resolve(psrvVersion).resolve("app");
    }

    /**
     * Sorts the version folders by name and tries them from last to first, returning the first one
     * that has an app subfolder. The order is by string, so psrv-1.2 is tried before psrv-1.10. A
     * missing psrvDocPath makes list() return null, which ends in the exception below.
     */
    private Path anyDocDir() {
        String[] files = psrvDocPath.toFile().list();

        if (files != null) {
            Arrays.sort(files);

            for (int i = files.length-1; i >= 0; i--) {
                File file = new File(psrvDocPath.toFile(), files[i]);
                File app = new File(file, "app");

                if (app.exists()) {
                    return app.toPath();
                }
            }
        }

        throw new IllegalStateException("Could not find any documentation");
    }


    @Route("/api/doc/distrib/current/*path")
    @LoginNotRequired
    public InputStream getDistribDocFile(Response response, String path) {
        InstalledDistrib installed = env.getInstalledDistrib();

        if (installed == null) {
            throw new IllegalStateException("No distribution installed yet.");
        }

        // Files come from the installed id and version, but "current" stays the visible root, so
        // redirects remain under /api/doc/distrib/current.
        return serveDocFile(response, installed.getId(), installed.getVersion(), "current", path);
    }

    @Route("/api/doc/distrib/:distrib/:version/*path")
    @LoginNotRequired
    public InputStream getDistribDocFile(Response response, String distrib, String version, String path) {
        return serveDocFile(response, distrib, version, distrib+"/"+version, path);
    }



    @Nullable
    private InputStream serveDocFile(Response response, String distrib, String version, String visibleRoot, String path) {
        // Fallback redirect target for requests whose path leaves the documentation root.
        String mainIndex = String.format("/api/doc/distrib/%s/index.html", visibleRoot);
        Path root = docPath.resolve(distrib).resolve(version);
        Path target = root.resolve(path);

        if (log.isDebugEnabled()) {
            log.debug("Requesting document file %s (distrib=%s, version=%s visibleRoot=%s path=%s)", target, distrib, version, visibleRoot, path);
        }

        // Both sides are compared as absolute, normalized paths. A path such as "../../x", or a
        // distrib of "..", normalizes outside rootDir or docPath and is redirected to mainIndex.
        Path base = docPath.toAbsolutePath().normalize();
        Path rootDir = root.toAbsolutePath().normalize();

        if (!rootDir.startsWith(base) || !target.toAbsolutePath().normalize().startsWith(rootDir)) {
            // Not ours
            response.redirect(mainIndex);
            return null;
        }


        // A directory is served through a redirect to its index.html, e.g. path "api" goes to
        // /api/doc/distrib/current/api/index.html; a directory with no index.html gets 404.
        if (java.nio.file.Files.isDirectory(target)) {
            if (!java.nio.file.Files.exists(target.resolve("index.html"))) {
                throw new HttpException(404,"Documentation was not found: "+ docPath.relativize(target));
            }

            // This is a dir containing an index.html
            response.redirect(String.format("/api/doc/distrib/%s/%s/index.html", visibleRoot, path));
            return null;
        }

        try {
            // HTML is detected here by the file name suffix; every other file gets its
            // Content-type from TYPE_PROVIDER.
            if (target.toFile().getName().endsWith(".html")) {
                HttpHeaderUtil.addSecurityHeadersForDoc(response);
            } else {
                response.addHeader("Content-type", TYPE_PROVIDER.getContentType(path));
            }
            return java.nio.file.Files.newInputStream(target);
        } catch (NoSuchFileException e) {
            throw new HttpException(404,"Documentation was not found: "+ docPath.relativize(target));
        } catch (Exception e) {
            log.warn("Unable to retrieve doc "+target+": "+e);
            throw new HttpException(500, "Unable to retrieve documentation: " + docPath.relativize(target));
        }
    }

    @Route("/api/doc/distrib/current")
    @LoginNotRequired
    public void getDistribDocRedirect(Response response) {
        // Sends the bare root to index.html so the page's relative links resolve under the current
        // root.
        response.redirect("/api/doc/distrib/current/index.html");
    }

    @Route("/api/doc/distrib/:distrib/:version")
    @LoginNotRequired
    public void getDistribDocRedirect(Response response, String distrib, String version) {
        response.redirect("/api/doc/distrib/"+distrib+"/"+version+"/index.html");
    }


    @LoginNotRequired
    @Route("/api/doc/index.html")
    public String getDocIndex(Response r) throws IOException {
        HttpHeaderUtil.addSecurityHeadersForDoc(r);

        // With an installed distribution, the index template's %ID%, %NAME% and %VERSION% are
        // filled from it; without one, a separate page with no placeholders is served.
        InstalledDistrib dis = env.getInstalledDistrib();

        if (dis != null) {
            return new String(Files.load("/psrv/doc/index.html"))
                    .replace("%ID%", dis.getId())
                    .replace("%NAME%", dis.getDistribution().getName())
                    .replace("%VERSION%", dis.getDistribution().getVersion())
                    ;
        } else {
            return new String(Files.load("/psrv/doc/index_nodis.html"));
        }
    }
}
