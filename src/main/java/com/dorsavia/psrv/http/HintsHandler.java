/*
 * Serves HTTP routes that ignore a hint, mark it as seen, or reset the hints of the current user,
 * forwarding each call to the server's HintRouter. The first two pick the hint set by the manager
 * name in the URL; the reset uses the logged-in user's id.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.hint.HintRouter;

import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.FlakSession;
import flak.login.WithPermission;

public class HintsHandler extends AbstractHandler {
    /**
     * Taken from the server once at construction and shared by all routes.
     */
    private final HintRouter hints;

    public HintsHandler(ProcessServer srv) {
        super(srv);
        hints = srv.getHints();
    }

    @Delete
    @Route("/api/hint/:manager/:id")
    @WithPermission("CONFIG_PSRV")
    @JSON
    public void ignoreHint(String type, String id) {
        hints.getHints(type).ignoreHint(id);
    }

    @Post
    @Route("/api/hint/:manager/seen/:id")
    @JSON
    public void setHintSeen(String type, String id) {
        hints.getHints(type).setSeen(id);
    }

    @Post
    @Route("/api/hint/reset")
    @JSON
    public void resetPsrvHints(Request r) {
        // Without a current session there is no user id to reset, so the request does nothing.
        FlakSession session = srv.web.getCurrentSession(r);
        if(session != null)
            hints.resetHints(session.getUser().getId());
    }
}
