/*
 * Exposes failover control over HTTP: three POST routes, each needing CONFIG_PSRV permission,
 * activate this server, resolve a conflict or detach from the backup. A GET route returns the
 * current status. Every route delegates to srv.getFailoverManager().
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.failover.FailoverStatus;

import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

public class FailoverHandler extends AbstractHandler {
    public FailoverHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/failover/activate")
    @Post
    @WithPermission("CONFIG_PSRV")
    @JSON
    public void makeActive() {
        srv.getFailoverManager().activateServer();
    }

    @Route("/api/failover/resolve")
    @Post
    @WithPermission("CONFIG_PSRV")
    @JSON
    public void resolveConflict() {
        // The "use" request argument is passed unchanged to resolveConflict as the server id.
        String serverId = getArg("use");
        srv.getFailoverManager().resolveConflict(serverId);
    }

    @Route("/api/failover/detach")
    @Post
    @WithPermission("CONFIG_PSRV")
    @JSON
    public void detachFromBackup() {
        srv.getFailoverManager().detach();
    }

    @Route("/api/failover/status")
    @JSON
    public FailoverStatus getStatus() {
        return srv.getFailoverManager().getStatus();
    }

}
