/*
 * Exposes HTTP routes that list, download, upload, save, rename and delete the files held by a
 * process or module instance of the environment, or by a module instance inside a workspace
 * package clone, and that push such files to the agent running the process. Each route looks up
 * its owner object and takes its FileManager; environment changes run inside env().gt().commitDir
 * on the manager's root with a formatted message, while package-clone changes write directly and
 * fire their update on srv.workspace.events(). The private generic helpers read the current
 * request themselves, so they must be called while that request is being served. Most helpers fire
 * an update event for the owner class so listeners see a changed file set.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.agent.handler.DownloadCfg;
import com.dorsavia.psrv.repo.FileDesc;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.HasFileManager;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.util.Json;

import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FilesHandler extends AbstractHandler {
    private static final Log log = Logging.get(FilesHandler.class);

    public FilesHandler(ProcessServer srv) {
        super(srv);
    }

    /**
     * Lists the process's files through its FileManager, passing true to listFiles, and returns
     * them as JSON.
     */
    @Route("/api/env/process/:processId/files")
    @JSON
    public Collection<FileDesc> getProcessFiles(String processId) {
        return env().getProcess(processId).getFileManager().listFiles(true);
    }

    /**
     * Returns the raw bytes of one process file; the wildcard path is decoded and the download
     * headers are set by getFile.
     */
    @Route("/api/env/process/:processId/file/*path")
    public byte[] getProcessFile(String processId, String filePath) throws Exception {
        return getFile(filePath, env().getProcess(processId).getFileManager());
    }

    /**
     * Stores the request body as a new process file inside a commit on the manager's root; the
     * empty map from uploadFile becomes the JSON response.
     */
    @Post
    @JSON
    @Route("/api/env/process/:processId/fileUpload")
    @WithPermission("CONFIGURE")
    public Map<String, Object> uploadProcessFile(String processId) {
        Process ps = env().getProcess(processId);
        FileManager mgr = ps.getFileManager();

        return env().gt().commitDir(mgr.getRoot(),
            () -> uploadFile(Process.class, env().getProcess(processId)),
            "Upload file in process %s", processId);
    }

    /**
     * Sends a process file to the agent that runs the process, as a notified activity; the local
     * path and the destination path are the same here.
     */
    @Post
    @Route("/api/env/process/:processId/fileUploadToAgent/*path")
    @WithPermission("CONFIGURE")
    public void uploadProcessFileToAgent(String processId, String path) {
        checkProcessAccess(processId);
        FileManager fileManager = env().getProcess(processId).getFileManager();
        srv.notif.run(String.format("Uploading file (%s) to process (%s)", path, processId),
            act -> uploadToAgent(processId, path, path, fileManager));
    }

    /**
     * Reads the file at path from fileManager and sends it to the agent under finalPath, so the
     * two differ only when the caller maps the destination, as the instance upload does.
     */
    private void uploadToAgent(String processId, String path, String finalPath, FileManager fileManager) {
        log.info("Uploading file: %s to process %s (actual path = %s)", path, processId, finalPath);
        BusAgentSession agent = srv.getAgentManager().getAgentForProcess(processId);
        // With no agent session for the process the upload cannot go anywhere, so it fails with
        // IllegalStateException and the file is not read.
        if(agent == null) {
            throw new IllegalStateException("Can't get agent for process " + processId +
                ". Cannot upload file " + path);
        }
        agent.uploadProcessFile(processId, finalPath, fileManager.getFile(path, false));
    }

    /**
     * Overwrites or creates a process file from the "data" field of the JSON body, inside a commit
     * on the process's file root.
     */
    @Route("/api/env/process/:processId/file/*path")
    @Post
    @WithPermission("CONFIGURE")
    @JSON
    public void saveProcessFile(String processId, String path) {
        Process ps = env().getProcess(processId);
        FileManager mgr = ps.getFileManager();

        env().gt().commitDir(mgr.getRoot(), () -> {
            saveFile(Process.class, path, env().getProcess(processId), env().events());
        }, "Update file %s in process %s", path, processId);
    }

    /**
     * Renames a process file to the "name" field of the JSON body, inside a commit on the
     * process's file root.
     */
    @Route("/api/env/process/:processId/renameFile/*path")
    @Post
    @WithPermission("CONFIGURE")
    @JSON
    public void renameProcessFile(String processId, String path) {
        Process ps = env().getProcess(processId);
        FileManager mgr = ps.getFileManager();

        env().gt().commitDir(mgr.getRoot(), () -> {
            renameFile(Process.class, path, env().getProcess(processId), env().events());
        }, "Rename file %s in process %s", path, processId);
    }

    /**
     * Deletes a process file and fires a Process update inside one commit, so the removal and the
     * notification belong to the same change.
     */
    @Route("/api/env/process/:processId/file/*path")
    @Delete
    @WithPermission("CONFIGURE")
    @JSON
    public void deleteProcessFile(String processId, String filePath) {
        Process ps = env().getProcess(processId);
        FileManager manager = ps.getFileManager();
        env().gt().commitDir(manager.getRoot(), () -> {
            manager.deleteFile(filePath);
            env().fireUpdate(Process.class, ps);
        }, "Delete file: %s from process %s", filePath, processId);
    }

    /**
     * Lists the files of an environment module instance, passing true to listFiles.
     */
    @Route("/api/env/instance/:instanceId/files")
    @JSON
    public Collection<FileDesc> getInstanceFiles(String instanceId) {
        return env().getModuleInstance(instanceId).getFileManager().listFiles(true);
    }

    /**
     * Lists the files of a module instance inside a workspace package clone; listFiles gets false
     * here, unlike the environment listings.
     */
    @Route("/api/workspace/packageClone/:id/instance/:instanceId/files")
    @JSON
    public Collection<FileDesc> getInstanceFilesFromPackage(String packageCloneUuid, String instanceId) {
        return srv.workspace.getPackageClone(packageCloneUuid).getModuleInstance(instanceId).getFileManager().listFiles(false);
    }

    @Route("/api/env/instance/:instanceId/file/*path")
    public byte[] getInstanceFile(String instanceId, String filePath) throws Exception {
        return getFile(filePath, env().getModuleInstance(instanceId).getFileManager());
    }

    @Route("/api/workspace/packageClone/:id/instance/:instanceId/file/*path")
    public byte[] getInstanceFileFromPackage(String packageCloneUuid, String instanceId, String filePath) throws Exception {
        return getFile(filePath, srv.workspace.getPackageClone(packageCloneUuid).getModuleInstance(instanceId).getFileManager());
    }

    /**
     * Stores the request body as a new instance file, committed on the instance's file root;
     * returns an empty JSON object.
     */
    @Route("/api/env/instance/:instanceId/fileUpload")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public Map<String, Object> uploadInstanceFile(String instanceId) {
        ModuleInstance inst = env().getModuleInstance(instanceId);

        return env().gt().commitDir(inst.getFileManager().getRoot(),
            () -> uploadFile(ModuleInstance.class, inst), "Upload file in instance %s", instanceId);
    }

    /**
     * The instance's container id is the process whose access is checked and whose agent receives
     * the file.
     */
    @Post
    @Route("/api/env/instance/:instanceId/fileUploadToAgent/*path")
    @WithPermission("CONFIGURE")
    public void uploadInstanceFileToAgent(String instanceId, String path) {
        ModuleInstance inst = env().getModuleInstance(instanceId);
        String processId = inst.getContainerId();
        checkProcessAccess(processId);

        // The agent gets the file under DownloadCfg.getZipPath(path, instanceId), while the bytes
        // are still read from the instance's FileManager at the plain path.
        srv.notif.run(String.format("Uploading file (%s) to process (%s) module (%s)", path, processId, instanceId),
            act -> uploadToAgent(processId, path, DownloadCfg.getZipPath(path, instanceId), inst.getFileManager()));
    }

    /**
     * Uploads into a package-clone instance without a commit; the update is fired on the workspace
     * events for the whole PackageClone, after uploadFile has also fired the environment update
     * for the instance.
     */
    @Route("/api/workspace/packageClone/:id/instance/:instanceId/fileUpload")
    @Post
    @JSON
    @WithPermission("WORKSPACE")
    public Map<String, Object> uploadInstanceFileInPackage(String packageCloneUuid,String instanceId) throws Exception {
        PackageClone clone = srv.workspace.getPackageClone(packageCloneUuid);
        Map<String, Object> res = uploadFile(ModuleInstance.class, clone.getModuleInstance(instanceId));
        srv.workspace.events().fireUpdate(PackageClone.class, clone);
        return res;
    }

    @Route("/api/env/instance/:instanceId/file/*path")
    @Post
    @WithPermission("CONFIGURE")
    @JSON
    public void saveInstanceFile(String instanceId, String path) {
        ModuleInstance inst = env().getModuleInstance(instanceId);

        env().gt().commitDir(inst.getFileManager().getRoot(), () -> {
            saveFile(ModuleInstance.class, path, inst, env().events());
        }, "Save file %s in instance %s", path, instanceId);
    }

    /**
     * Saves the "data" field of the JSON body into a package-clone instance file, with no commit
     * around it.
     */
    @Route("/api/workspace/packageClone/:id/instance/:instanceId/file/*path")
    @Post
    @WithPermission("WORKSPACE")
    @JSON
    public void saveInstanceFileInPackage(String packageCloneUuid, String instanceId, String filePath,
                                          Map<String, Object> map) {
        PackageClone clone = srv.workspace.getPackageClone(packageCloneUuid);
        ModuleInstance obj = clone.getModuleInstance(instanceId);
        // Checked before writing so the PackageClone update is fired only when a new file appears;
        // rewriting an existing file leaves listeners alone.
        boolean hadFile = obj.getFileManager().hasFile(filePath);
        log.info("Saving file: " + filePath);
        obj.getFileManager().updateFile(filePath, ((String)map.get("data")).getBytes(), true);

        if(!hadFile)
            srv.workspace.events().fireUpdate(PackageClone.class, clone);
    }

    /**
     * Deletes a file from a package-clone instance and always fires a PackageClone update on the
     * workspace events.
     */
    @Route("/api/workspace/packageClone/:id/instance/:instanceId/file/*path")
    @Delete
    @WithPermission("WORKSPACE")
    @JSON
    public void deleteInstanceFileInPackage(String id, String instanceId, String filePath) {
        PackageClone clone = srv.workspace.getPackageClone(id);
        ModuleInstance obj = clone.getModuleInstance(instanceId);
        obj.getFileManager().deleteFile(filePath);
        srv.workspace.events().fireUpdate(PackageClone.class, clone);
    }

    /**
     * Deletes an instance file and fires its update inside one commit on the instance's file root.
     */
    @Route("/api/env/instance/:instanceId/file/*path")
    @Delete
    @WithPermission("CONFIGURE")
    @JSON
    public void deleteInstanceFile(String id, String filePath) {
        log.info("Deleting file: %s from Instance %s", filePath, id);
        ModuleInstance instance = env().getModuleInstance(id);
        env().gt().commitDir(instance.getFileManager().getRoot(), () -> {
            deleteFile(ModuleInstance.class, filePath, instance, env().events());
        }, "Delete file %s in instance %s", filePath, id);
    }

    /**
     * Marks the response as a download, names it after the last path segment, then URL-decodes the
     * path before reading, so "conf%2Fa%20b.txt" is read as "conf/a b.txt".
     */
    protected byte[] getFile(String path, FileManager obj) throws Exception {
        getResponse().addHeader("Content-type", "application/data");
        // The regex drops everything up to the last slash or backslash, so "conf/app.properties"
        // names the download "app.properties".
        setFileNameHeader(path.replaceAll(".*[/\\\\]", ""));
        path = URLDecoder.decode(path, "UTF-8");
        return obj.getFile(path, true);
    }

    /**
     * Takes the target file name from the "name" query parameter and the content from the whole
     * request body, writes it through the owner's FileManager and fires an update for cls.
     */
    private <T extends HasFileManager> Map<String, Object> uploadFile(Class<T> cls, T obj) throws Exception {
        Request req = srv.getApp().getRequest();
        String name = req.getQuery().get("name");
        byte[] data = Files.readFully(req.getInputStream());
        obj.getFileManager().updateFile(name, data, true);
        env().fireUpdate(cls, obj);
        return new HashMap<String, Object>();
    }

    /**
     * Reads the JSON body of the current request; its "data" string is written as bytes in the
     * platform default charset.
     */
    private <T extends HasFileManager> void saveFile(Class<T> cls, String path, T obj,
                                                     FireListEvents events) throws Exception {
        Map<String, Object> map = Json.readMap(srv.getApp().getRequest());
        boolean hadFile = obj.getFileManager().hasFile(path);
        log.info("Saving file: " + path);
        obj.getFileManager().updateFile(path, ((String)map.get("data")).getBytes(), true);
        // A plain content change keeps the file list the same, so an event is fired only for a
        // file that did not exist before.
        if(!hadFile)
            events.fireUpdate(cls, obj);
    }

    /**
     * Renames path to the body's "name" and always fires an update, since the listing changes
     * either way.
     */
    private <T extends HasFileManager> void renameFile(Class<T> cls, String path, T obj,
                                                       FireListEvents events) throws Exception {
        Map<String, Object> map = Json.readMap(srv.getApp().getRequest());
        log.info("Renaming file: " + path + " to " + map);
        obj.getFileManager().renameFile(path, (String)map.get("name"));
        events.fireUpdate(cls, obj);
    }

    /**
     * Unlike saveFile and renameFile this does not read the request body, so it can run from any
     * caller holding the path.
     */
    private <T extends HasFileManager> void deleteFile(Class<T> cls, String path, T obj,
                                                       FireListEvents events) {
        obj.getFileManager().deleteFile(path);
        events.fireUpdate(cls, obj);
    }
}
