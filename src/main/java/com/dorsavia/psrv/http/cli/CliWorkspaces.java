/*
 * Tracks a CLI client and a temporary workspace directory, tmpDir/subDir/userId, for each user.
 * When autoClean is on, it drops both 12 hours after that user's last access. Each access through
 * getUserWorkspace, getFileManager or exec cancels the user's pending cleanup task and schedules a
 * new one. Both maps are synchronized because requests and timer tasks reach them from different
 * threads.
 */
package com.dorsavia.psrv.http.cli;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.fs.FileAccessor;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CliWorkspaces {
    private static final Log log = Logging.get(CliWorkspaces.class);
    /**
     * 12 hours is 43,200,000 ms of inactivity before cleanup.
     */
    private static final long CLEANUP_DELAY = TimeUnit.HOURS.toMillis(12);
    private final Map<String, RestCLI> restCLIs = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Task> cleanupTasks = Collections.synchronizedMap(new HashMap<>());
    private final ProcessServer srv;
    private final boolean autoClean;
    private final LLTimer timer;
    private final String subDir;

    public CliWorkspaces(ProcessServer srv, String subDir, boolean autoClean) {
        this.srv = srv;
        this.autoClean = autoClean;
        // The timer exists only when autoClean is on; updateCleanupTask returns early otherwise,
        // so it never touches the null timer.
        timer = autoClean ? SharedTimer.getDefault(srv.getContext().getAppContext()) : null;
        this.subDir = subDir;
    }

    Path getUserWorkspace(String userId) {
        updateCleanupTask(userId);
        return srv.tmpDir.toPath().resolve(subDir).resolve(userId);
    }

    FileManager getFileManager(String userId) {
        updateCleanupTask(userId);
        return new FileAccessor(srv.tmpDir.toPath().resolve(subDir), userId);
    }

    RestCLI getPSRVClient(String userId, String authToken) {
        // One client is created for each user and reused, and the token is replaced on every call
        // so the client always carries the latest session's token.
        RestCLI psrvClient = restCLIs.computeIfAbsent(userId, this::createCLI);
        psrvClient.getProfile().setSessionToken(authToken);
        return psrvClient;
    }

    RestCLI createCLI(String userId) {
        // Building the client also resolves the workspace, which restarts the user's cleanup
        // timer.
        return new RestCLI(userId, getUserWorkspace(userId).toFile(), srv);
    }

    /**
     * Removing the client means the user's next exec builds a fresh RestCLI.
     */
    void cleanClientAndWorkspace(String userId) {
        restCLIs.remove(userId);
        cleanWorkspace(userId);
    }

    void cleanWorkspace(String userId) {
        try {
            // A failed delete is logged, not thrown, so the REST call and the timer task both
            // finish normally.
            FileUtil.deleteRecursively(getUserWorkspace(userId).toFile(), "", false);
        } catch (IOException e) {
            log.error("Failed to clean cli workspace for " + userId, e);
        }
    }

    void updateCleanupTask(String userId) {
        if (!autoClean) {
            return;
        }
        // Any pending task is cancelled before the new one is stored, so each user has at most one
        // cleanup task pending.
        Task cleanupTask = cleanupTasks.get(userId);
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }
        cleanupTasks.put(userId, timer.scheduleIn(() -> cleanClientAndWorkspace(userId), CLEANUP_DELAY));
    }
}
