/*
 * Base for HTTP handlers: it keeps references to the server, environment, repository, event server
 * and boot, and gives helpers for the current request, response, session and user, all taken from
 * the web app held by boot. Built from a PsrvBoot, it leaves srv and evt null; built from a
 * ProcessServer, it sets every field. The readPostConfig overloads parse the request body as JSON
 * into a Config, using an optional schema and the environment's property codec. The shorter
 * overloads default to ignoring unknown entries and to dePluralize true.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.PsrvPerms;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.AbstractEnvironment;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.ws.EventServer;

import flak.HttpException;
import flak.Request;
import flak.Response;
import flak.login.FlakSession;
import flak.login.FlakUser;

import java.util.Map;

public class AbstractHandler {
    protected final ProcessServer srv;
    protected final AbstractEnvironment env;
    protected final Repository repo;
    protected final EventServer evt;
    protected final PsrvBoot boot;

    /**
     * srv and evt stay null here, so subclasses built this way cannot use them.
     */
    public AbstractHandler(PsrvBoot boot) {
        srv = null;
        this.boot = boot;
        // The environment must be an AbstractEnvironment, otherwise the cast throws
        // ClassCastException.
        this.env = (AbstractEnvironment) boot.getEnvironment();
        this.repo = boot.getRepository();
        this.evt = null;
    }

    public AbstractHandler(ProcessServer srv) {
        this.srv = srv;
        this.boot = srv.boot;
        this.env = (AbstractEnvironment) boot.getEnvironment();
        this.repo = boot.getRepository();
        this.evt = srv.getEventServer();
    }

    /**
     * The name is inserted as given, giving for instance: attachment; filename="report.txt".
     */
    public void setFileNameHeader(String fileName) {
        getResponse().addHeader("content-disposition", "attachment; filename=\"" + fileName + "\"");
    }

    protected AbstractEnvironment env() {
        return env;
    }

    protected Response getResponse() {
        return boot.web.app.getResponse();
    }

    @Deprecated
    protected Config readPostConfig() throws Exception {
        // Same as readPostConfig(null, true): no schema, unknown entries ignored, dePluralize on.
        return readPostConfig(null);
    }

    @Deprecated
    protected Config readPostConfig(Schema schema) throws Exception {
        return readPostConfig(schema, true);
    }

    protected Config readPostConfig(Schema schema, boolean dePluralize) throws Exception {
        return Configs.parseJson(schema,
                getPropertyCodec(),
                getRequest().getInputStream(),
                JsonConfigParser.UnknownEntryBehaviour.IGNORE, dePluralize);
    }

    protected Config readPostConfig(Schema schema, JsonConfigParser.UnknownEntryBehaviour behaviour) throws Exception {
        return Configs.parseJson(schema,
                getPropertyCodec(),
                getRequest().getInputStream(),
                behaviour, true);
    }

    protected PropertyCodec getPropertyCodec() {
        // Yields a null codec when the environment is null.
        return env == null ? null : env.getPropertyCodec();
    }

    protected Config readPostConfig(Schema schema, JsonConfigParser.UnknownEntryBehaviour behaviour,
            boolean dePluralize)
            throws Exception {
        return Configs.parseJson(schema,
                getPropertyCodec(),
                getRequest().getInputStream(),
                behaviour,
                dePluralize);
    }

    protected Map<String, Object> readMap() throws Exception {
        return Json.readMap(getRequest());
    }

    protected String getArg(String name) {
        // Returns null when the query has no such parameter.
        return getRequest().getQuery().get(name, null);
    }

    protected Request getRequest() {
        return boot.web.app.getRequest();
    }

    protected FlakSession currentSession() {
        return boot.web.getCurrentSession(getRequest());
    }

    protected FlakUser currentUser() {
        FlakSession session = currentSession();
        // Null when the request has no session.
        return session == null ? null : session.getUser();
    }

    public void checkProcessAccess(String processId) {
        // A null current user is passed straight to PsrvPerms; a refusal becomes an HTTP 401.
        if (!PsrvPerms.checkProcessAccess(currentUser(), processId)) {
            throw new HttpException(401, "Unauthorized access to process " + processId);
        }
    }

    protected boolean getBooleanArg(String name) {
        Request request = getRequest();
        // Returns false outside a request as well as when the parameter is missing.
        if (request == null) {
            return false;
        }
        return request.getQuery().getBool(name, false);
    }
}
