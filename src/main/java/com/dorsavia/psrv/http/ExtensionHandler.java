/*
 * Exposes routes to upload, list, activate and delete environment extensions, each delegating to
 * the environment's ExtensionManager. Upload and both deletions run inside manager.commit with
 * env.gt() and a formatted message. Listing and setting the active version call the manager
 * directly.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.depman.ExtensionManager;
import com.dorsavia.psrv.repo.Extension;
import com.dorsavia.psrv.repo.VersionedExtension;

import flak.Query;
import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithAnyPermission;

import java.util.List;
import java.util.Set;
import java.util.zip.ZipInputStream;

public class ExtensionHandler extends AbstractHandler {

    public ExtensionHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/uploadExtension")
    @Post
    @WithAnyPermission({"INSTALL", "UPLOAD_EXTENSION"})
    @JSON
    public void uploadExtension(Query q, Request req) {
        String fileName = q.get("fileName");
        String allowNonFatalStr = q.get("allowNonFatal");
        // Only the exact string "true" enables non-fatal mode; an absent or other value leaves it
        // off.
        boolean allowNonFatal = allowNonFatalStr != null && allowNonFatalStr.equals("true");
        // The check runs before any commit, so a null or non-.zip name changes nothing.
        if (fileName == null || !fileName.endsWith(".zip")) throw new IllegalArgumentException("Invalid file: " + fileName);
        // A one-element array lets the commit lambda hand back upload's result, since a lambda
        // cannot assign a local variable.
        boolean[] hasNoConflicts = { false };

        ExtensionManager manager = srv.getEnvironment().getExtensionManager();
        manager.commit(env.gt(), () -> {
            // The request body is read as a zip stream inside the commit callback.
            ZipInputStream zip = new ZipInputStream(req.getInputStream());
            hasNoConflicts[0] = manager.upload(zip, allowNonFatal);
        }, "Upload %s", fileName);

        // When conflicts are found, the exception is thrown only after commit has returned, and
        // its message says the old version stayed active.
        if (hasNoConflicts[0]) return;

        // It has conflicts
        throw new RuntimeException("Uploaded extension has conflicts with the current H3 version, old version has been kept as the active one");
    }

    @Route("/api/env/ext")
    @JSON
    public List<Extension> getExtensions() {
        ExtensionManager manager = srv.getEnvironment().getExtensionManager();
        return manager.getExtensions();
    }

    @Route("/api/env/ext/:id")
    @JSON
    public Set<VersionedExtension> getExtensionVersions(String id) {
        ExtensionManager manager = srv.getEnvironment().getExtensionManager();
        return manager.getExtensionVersions(id);
    }

    @Route("/api/env/ext/:id/:version")
    @Post
    @WithAnyPermission("INSTALL")
    public void setActiveVersion(String id, String versionId) {
        ExtensionManager manager = srv.getEnvironment().getExtensionManager();
        // This runs without a commit wrapper, unlike upload and delete.
        manager.setActiveVersion(id, versionId);
    }

    @Route("/api/env/ext/:id")
    @Delete
    @WithAnyPermission({"INSTALL", "DELETE_EXTENSION"})
    public void deleteExtension(String id) {
        ExtensionManager manager = srv.getEnvironment().getExtensionManager();
        // Deletion runs inside a commit whose message names the extension id.
        manager.commit(env.gt(), () -> manager.deleteExtension(id), "Delete extension %s", id);
    }

    @Route("/api/env/ext/:id/:version")
    @Delete
    @WithAnyPermission({"INSTALL", "DELETE_EXTENSION"})
    public void deleteExtensionVersion(String id, String version) {
        ExtensionManager manager = srv.getEnvironment().getExtensionManager();
        manager.commit(env.gt(), () -> manager.deleteVersion(id, version), "Delete extension version %s - %s", id, version);
    }
}
