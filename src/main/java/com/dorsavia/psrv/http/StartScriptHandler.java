/*
 * Exposes the running server's start script manager over HTTP. The manager itself and its version
 * info can be read, and a posted crontab body can be installed. The crontab route needs
 * CONFIG_PSRV and returns the manager, so the client receives its state after the install.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.io.Files;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.hint.manager.PsrvVersionInfo;
import com.dorsavia.psrv.hint.manager.StartScriptManager;

import flak.Request;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

/**
 * The server's start setup: script, jar, crontab (with a sample) and the available jar versions.
 */
public class StartScriptHandler extends AbstractHandler {

    public StartScriptHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/startScript")
    @JSON
    public StartScriptManager getStartScript() {
        return srv.getStartScriptManager();
    }

    @Route("/api/startScript/versions")
    @JSON
    public PsrvVersionInfo getVersions() {
        return srv.getStartScriptManager().getVersionInfo();
    }

    @Post
    @Route("/api/startScript/crontab")
    @JSON
    @WithPermission("CONFIG_PSRV")
    public StartScriptManager installCronTab(Request r) throws Exception {
        // The whole request body is read and decoded as UTF-8 before installation; an empty body
        // is passed on as an empty string.
        srv.getStartScriptManager().installCronTab(new String(Files.readFully(r.getInputStream()), "UTF-8"));
        return srv.getStartScriptManager();
    }
}
