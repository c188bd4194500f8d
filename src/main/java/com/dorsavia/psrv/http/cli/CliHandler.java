/*
 * Exposes REST endpoints that run CLI requests and manage a private workspace for each user, keyed
 * by the current user's id and handled by CliWorkspaces. exec runs the request through that user's
 * RestCLI, authenticated with the session token. The file endpoints go through getFileManager or
 * getUserWorkspace, so each call also restarts the user's cleanup timer.
 */
package com.dorsavia.psrv.http.cli;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.CLIExecRequest;
import com.dorsavia.psrv.api.CLIExecResponse;
import com.dorsavia.psrv.http.AbstractHandler;
import com.dorsavia.psrv.repo.FileDesc;
import com.dorsavia.util.zip.ZipUtil;

import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.FlakSession;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Map;

/**
 * CLI execution over REST
 */
public class CliHandler extends AbstractHandler {
    public static final Log log = Logging.get(CliHandler.class);
    private final CliWorkspaces workspaces;

    public CliHandler(ProcessServer srv) {
        super(srv);
        this.workspaces = new CliWorkspaces(srv, "cli-workspaces", true);
    }

    private String userId() {
        return currentUser().getId();
    }


    @Route("/api/cli/exec")
    @JSON
    @Post
    public CLIExecResponse exec(CLIExecRequest req) throws Exception {
        // Takes the user id and auth token from the same session, so the cached client runs with
        // the caller's current token.
        FlakSession session = currentSession();
        String userId = session.getUser().getId();
        try {
            return workspaces.getPSRVClient(userId, session.getAuthToken()).execute(req);
        } finally {
            // The timer is restarted in finally, so a failed command still counts as activity and
            // postpones cleanup of the workspace.
            workspaces.updateCleanupTask(userId);
        }
    }

    @Post
    @Route("/api/cli/workspaceUpload")
    @JSON
    public void uploadWorkspace(Request r) throws IOException {
        // Unzips the raw request body into the caller's workspace directory.
        ZipUtil.unzip(r.getInputStream(), workspaces.getUserWorkspace(userId()), true);
    }

    @Route("/api/cli/workspace")
    @Delete
    @JSON
    public void cleanWorkspace() {
        workspaces.cleanWorkspace(userId());
    }

    @Route("/api/cli/workspace/files")
    @JSON
    public Collection<FileDesc> getWorkspaceFiles() {
        // Lists the caller's workspace files through a FileAccessor rooted at that user's
        // directory.
        return workspaces.getFileManager(userId()).listFiles(false);
    }

    @Route("/api/cli/workspace/file/*path")
    public byte[] getWorkspaceFile(String path) throws Exception {
        getResponse().addHeader("Content-type", "application/data");
        // The wildcard path arrives URL-encoded and is decoded as UTF-8 before lookup, so
        // "a%20b.txt" becomes "a b.txt". The response is typed as raw data.
        path = URLDecoder.decode(path, "UTF-8");
        return workspaces.getFileManager(userId()).getFile(path, true);
    }

    @Route("/api/cli/workspace/file/*path")
    @Delete
    @JSON
    public void deleteWorkspaceFile(String path) {
        workspaces.getFileManager(userId()).deleteFile(path);
    }

    @Post
    @Route("/api/cli/workspace/fileUpload")
    @JSON
    public void uploadWorkspaceFile(Request r) throws IOException {
        // The target file name comes from the "name" query parameter, and the whole body is read
        // into memory as the file content.
        String name = r.getQuery().get("name");
        byte[] data = Files.readFully(r.getInputStream());
        workspaces.getFileManager(userId()).updateFile(name, data, true);
    }

    @Route("/api/cli/workspace/file/*path")
    @Post
    @JSON
    public void saveWorkspaceFile(String path, Map<String, Object> map) {
        // The "data" field must be a string; it is converted to bytes with the platform default
        // charset. If the field is missing, the cast yields null and getBytes throws.
        workspaces.getFileManager(userId()).updateFile(path, ((String) map.get("data")).getBytes(), false);
    }

    @Route("/api/cli/workspace/renameFile/*path")
    @Post
    @JSON
    public void renameWorkspaceFile(String path, Map<String, Object> map) throws Exception {
        // The new name comes from the body's "name" field.
        workspaces.getFileManager(userId()).renameFile(path, (String) map.get("name"));
    }
}
