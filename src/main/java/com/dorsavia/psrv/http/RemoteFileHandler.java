/*
 * Serves HTTP endpoints that list, download and delete files on the host running a process, plus
 * one that returns a slice of log output. The file routes find the agent session for a process run
 * and fail if there is none; the CLI routes use the latest run when the run id is -1. Deletions
 * need CONFIGURE permission, are audited for the current user before being sent, and wait up to
 * two minutes for the agent's reply. The output route builds a slice request from query
 * parameters, sends it by process type to the server log, a GUI launcher, an agent or a process
 * run, and then filters lines. Any failure there is returned as an error slice.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.agent.GUILauncherSession;
import com.dorsavia.psrv.api.RmRemoteFiles;
import com.dorsavia.psrv.audit.AuditAction;
import com.dorsavia.soa.fileslice.FS;
import com.dorsavia.soa.fileslice.FileSlice;
import com.dorsavia.soa.fileslice.GetFileSlice;
import com.dorsavia.soa.fileslice.impl.CfgFileSlice;
import com.dorsavia.soa.fileslice.impl.CfgGetFileRequest;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;

import flak.Query;
import flak.Response;
import flak.annotations.Delete;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;
import flak.plugin.resource.DefaultContentTypeProvider;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class RemoteFileHandler extends AbstractHandler {

    private static final Log log = Logging.get(RemoteFileHandler.class);
    /**
     * Shared lookup that picks a content type from a file name.
     */
    private static final DefaultContentTypeProvider MIME = new DefaultContentTypeProvider();
    private final BusAgentManager mgr;

    public RemoteFileHandler(ProcessServer srv) {
        super(srv);
        this.mgr = srv.getAgentManager();
    }

    @Route("/api/remote/listFiles/:processId")
    @JSON
    public Collection<String> listRemoteFiles(Query q, String processId) throws Exception {
        int runId = getRunId(q, processId);
        BusAgentSession agent = mgr.getAgentForRunId(processId, runId);
        String dir = q.get("dir");
        if (agent == null) throw new RuntimeException("Agent not available");
        // dir comes straight from the query and is null when absent; the agent interprets it.
        return agent.listFiles(processId, dir);
    }

    private int getRunId(Query q, String processId) {
        return getRunId(q.getInt("runId", -1), processId);
    }

    /**
     * -1 means no run was given and is replaced by the latest run's id; if the process has no run,
     * an IllegalStateException is thrown. Any other value, including 0, is used as is.
     */
    private int getRunId(int runId, String processId) {
        if (runId == -1) {
            runId = mgr.getLatestRun(processId)
                    .map(r -> r.id)
                    .orElseThrow(() -> new IllegalStateException("No run found for " + processId));
        }
        return runId;
    }

    @Route("/api/remote/getFile/:processId")
    public InputStream getRemoteFileCLI(Query q, String processId) throws Exception {
        int runId = getRunId(q, processId);
        BusAgentSession s = mgr.getAgentForRunId(processId, runId);
        if (s == null) throw new IllegalStateException("Agent not available");
        // The response is a zip of the files that match the single pattern from the query.
        getResponse().addHeader("Content-Type", "application/zip");
        Map<String, Object> map = new HashMap<>();
        map.put("processId", processId);
        List<String> patterns = new ArrayList<>();
        patterns.add(q.get("pattern"));
        map.put("patterns", patterns);
        return s.getFilesZipped(map);
    }

    @Route("/api/remote/file/:host/:processId/:runId")
    public InputStream getRemoteFileGUI(String hostId, String processId, int runId, Query q) throws Exception {
        // The path parameter is URL-decoded as UTF-8 before it is used for the content type, the
        // file name and the agent request.
        String path = URLDecoder.decode(q.get("path"), "UTF-8");
        BusAgentSession s = mgr.getAgentForRunId(processId, runId);
        if (s == null) throw new IllegalStateException("Agent not available");
        String contentType = MIME.getContentType(path);
        if (contentType != null) getResponse().addHeader("Content-Type", contentType);
        // The greedy match removes everything up to the last slash or backslash, so
        // "logs\\run/out.txt" becomes "out.txt".
        String fileName = path.replaceAll(".*[/\\\\]", "");
        setFileNameHeader(fileName);
        return s.getFileStream(processId, path, runId);
    }

    @Delete
    @Route("/api/remote/deleteFiles/:processId")
    @JSON
    @WithPermission("CONFIGURE")
    public RmRemoteFiles.Response deleteRemoteFilesCLI(String processId, RmRemoteFiles req) throws Exception {
        int runId = getRunId(req.runId, processId);
        BusAgentSession s = mgr.getAgentForRunId(processId, runId);
        if (s == null) throw new IllegalStateException("Agent not available");
        // The process id from the route replaces any id in the body before auditing, so the audit
        // record and the agent request name the same process.
        req.processId = processId;
        srv.boot.auditCurrentUser(AuditAction.DELETE_REMOTE_FILES, req);
        // Waits up to two minutes for the agent's reply.
        return s.deleteFiles(req).get(2, TimeUnit.MINUTES);
    }

    @Route("/api/remote/file/:host/:processId/:runId")
    @Delete
    @JSON
    @WithPermission("CONFIGURE")
    public RmRemoteFiles.Response deleteRemoteFileFromGUI(String hostId, String processId, int runId, Query q) throws Exception {
        BusAgentSession s = mgr.getAgentForRunId(processId, runId);
        if (s == null) throw new IllegalStateException("Agent not available");
        String path = URLDecoder.decode(q.get("path"), "UTF-8");
        RmRemoteFiles req = new RmRemoteFiles();
        req.runId = runId;
        req.processId = processId;
        // Builds a one-path delete request, taking the run id and process id from the route.
        req.paths = Collections.singletonList(path);
        srv.boot.auditCurrentUser(AuditAction.DELETE_REMOTE_FILES, req);
        return s.deleteFiles(req).get(2, TimeUnit.MINUTES);
    }

    @JSON
    @Route("/api/agent/output/:processId")
    public FileSlice getOutput(Response r,  Query query, String processId) {
        GetFileSlice req = extractRequest(query, processId);
        // An empty include or exclude pattern turns that filter off.
        String include = query.get("include", "");
        String exclude = query.get("exclude", "");
        boolean ignoreCase = query.getBool("ignoreCase", false);
        try{
            FileSlice output = getFileSlice(processId, req);
            // The include filter runs first, then the exclude filter runs on its result.
            if (!include.isEmpty()) output = grep(output, include, true, ignoreCase);
            if (!exclude.isEmpty()) output = grep(output, exclude, false, ignoreCase);
            String data = output.getData();
            // Compression is allowed only for data longer than 512 characters.
            if (data != null && data.length() > 512){
                r.setCompressionAllowed(true);
            }
            return output;
        } catch (Exception e) {
            log.debug(e);
            return toErrorSlice(processId, e, req);
        }
    }

    /**
     * Returns the slice as-is when it has no data. If no line survives the filter, data is set to
     * null and status to "No match"; the other fields come from the original config.
     */
    private static FileSlice grep(FileSlice output, String regex, boolean include, boolean ignoreCase) {
        String data = output.getData();
        if (data == null) return output;
        Config cfg = output.toConfig();
        CfgFileSlice res = new CfgFileSlice(cfg);
        String filteredData = grep(data, regex, include, ignoreCase);
        if (filteredData.isEmpty()){
            FS.FileSlice.DATA.set(cfg, null);
            FS.FileSlice.STATUS.set(cfg, "No match");
        } else {
            FS.FileSlice.DATA.set(cfg, filteredData);
        }
        return res;
    }

    /**
     * Splits on LF or CRLF and keeps a line when a match anywhere in it equals the include flag.
     * With "a1\nb2\na3" and regex "a", include gives "a1\na3\n" and exclude gives "b2\n". Every
     * kept line ends with a plain LF.
     */
    private static String grep(String data, String regex, boolean include, boolean ignoreCase){
        String[] lines = data.split("\\r?\\n");
        Pattern pattern = Pattern.compile(regex, ignoreCase? Pattern.CASE_INSENSITIVE:0);
        StringBuilder s = new StringBuilder();
        for (String line: lines){
            if (pattern.matcher(line).find() == include) s.append(line).append("\n");
        }
        return s.toString();
    }

    private FileSlice getFileSlice(String processId, GetFileSlice req) throws Exception {
        // Matching ignores case, so the default "PROCESS" from extractRequest selects the process
        // branch. Any other type throws, and getOutput turns that into an error slice.
        switch (req.getProcessType().toLowerCase()) {
            case "psrv":
                return srv.getLogManager().getOutput(req);
            case "client":
                return getGUIOutput(req);
            case "agent":
                return getAgentOutput(processId, req);
            case "process":
                return getProcessOutput(processId, req);
            default:
                throw new IllegalStateException("Unsupported request");
        }
    }

    @NotNull
    private static CfgFileSlice toErrorSlice(String processId, Exception e, GetFileSlice req) {
        // The error slice carries the exception text as data and status "error", with the run id,
        // file name and process id from the request.
        return new CfgFileSlice(Configs.create(FS.FileSlice.DATA, e.toString(),
                    FS.FileSlice.STATUS, "error",
                    FS.FileSlice.RUN_ID, req.getRunId(),
                    FS.FileSlice.FILE_NAME, req.getFileName(),
                    FS.GetFileRequest.PROCESS_ID, processId));
    }

    private FileSlice getAgentOutput(String processId, GetFileSlice req) {
        // For agent output, the route's process id is used as a host id.
        BusAgentSession session = mgr.getSessionForHostId(processId);
        if (session != null)
            return session.getProcessOutput(req);
        else {
            throw new IllegalStateException("Agent not connected: " + processId);
        }
    }

    private FileSlice getGUIOutput(GetFileSlice req) throws Exception {
        GUILauncherSession session = srv.getAgentManager().getGuiManager().getSessionProcess(req.getProcessId());
        if (session == null) throw new IllegalArgumentException("GUI launcher not available for " + req.getProcessId());
        // Launchers at protocol version 1 or higher are asked directly; older ones are reached
        // through the server's bus link, waiting with get(5000).
        if (session.getProtocolVersion() >= 1) {
            return session.getProcessOutput(req);
        } else {
            return ((ServerIbusLink) srv.getContext().getLink())
                    .getFileSlice(req).get(5000);
        }
    }

    private FileSlice getProcessOutput(String processId, GetFileSlice req) throws Exception {
        RunInfo run;
        // A positive run id selects that run. Otherwise the first run from getRuns is used and its
        // id is written back into the request. A process with no runs returns an empty slice.
        if (req.getRunId() > 0)
            run = mgr.getRun(processId, req.getRunId(), false);
        else {
            List<RunInfo> runs = mgr.getRuns(processId, false);
            if (runs.isEmpty()) return new CfgFileSlice(Configs.create());
            run = runs.get(0);
            req.setRunId(run.id);
        }
        BusAgentSession session = mgr.getAgentForRunId(run.processId, run.id);
        if (session == null) throw new IllegalArgumentException("Agent not available: " + run.hostId);
        return session.getProcessOutput(req);
    }

    /**
     * Maps query parameters to request fields: process type defaults to "PROCESS", timestamp to
     * "-1" and offset to "0", and max size, start position and mode use their field defaults.
     * fileName and runId may be null, and the process id comes from the route.
     */
    public static GetFileSlice extractRequest(Query q, String processId){
        return new CfgGetFileRequest(
                FS.GetFileRequest.FILE_NAME, q.get("fileName"),
                FS.GetFileRequest.PROCESS_TYPE, q.get("processType", "PROCESS"),
                FS.GetFileRequest.RUN_ID, q.get("runId"),
                FS.GetFileRequest.MAX_SIZE, q.get(FS.GetFileRequest.MAX_SIZE.getName(), FS.GetFileRequest.MAX_SIZE.getDefaultValue()),
                FS.GetFileRequest.START_POSITION, q.get(FS.GetFileRequest.START_POSITION.getName(), FS.GetFileRequest.START_POSITION.getDefaultValue()),
                FS.GetFileRequest.MODE, q.get("mode", FS.GetFileRequest.MODE.getDefaultValue()),
                FS.GetFileRequest.TIMESTAMP, q.get(FS.GetFileRequest.TIMESTAMP.getName(), "-1"),
                FS.GetFileRequest.PROCESS_ID, processId,
                FS.GetFileRequest.OFFSET, q.get(FS.GetFileRequest.OFFSET.getName(), "0"));
    }

}
