/*
 * Serves HTTP routes to create, update, delete, read and run environment macros. The create,
 * update and delete routes require CONFIGURE. They refuse a macro that would grant any permission
 * the caller lacks, and they apply the change inside a commit of the macro's directory. Running a
 * macro checks its required permission, audits when the macro asks for it, and runs the script
 * through a per-user RestCLI client. When the macro grants permissions, the run uses a temporary
 * session whose user holds the caller's permissions plus the granted ones. A single shared slot
 * lets only one macro run at a time per handler.
 */
package com.dorsavia.psrv.http.cli;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.DummyPsrvUser;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.CLIExecRequest;
import com.dorsavia.psrv.api.CLIExecResponse;
import com.dorsavia.psrv.audit.AuditAction;
import com.dorsavia.psrv.http.AbstractHandler;
import com.dorsavia.psrv.http.PersistentSessionManager;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.repo.EnvMacro;
import com.dorsavia.psrv.repo.EnvMacroManager;
import com.dorsavia.psrv.repo.impl.CfgMacro;
import com.dorsavia.psrv.repo.impl.S;

import flak.HttpException;
import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.DefaultFlakSession;
import flak.login.FlakSession;
import flak.login.FlakUser;
import flak.login.WithPermission;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BinaryOperator;

public class MacroHandler extends AbstractHandler {
    /**
     * Id of the macro running now, or null when none is. All requests served by this handler share
     * it.
     */
    private final AtomicReference<String> executedMacro = new AtomicReference<>();
    private final CliWorkspaces workspaces;
    private final PersistentSessionManager psm;

    public MacroHandler(ProcessServer srv, PersistentSessionManager psm) {
        super(srv);
        this.workspaces = new CliWorkspaces(srv, "macro-workspaces",
                false);
        this.psm = psm;
    }

    @JSON
    @Post
    @Route("/api/env/macro")
    @WithPermission("CONFIGURE")
    public EnvMacro addMacro() throws Exception {
        Config cfg = readPostConfig(S.EnvMacro._SCHEMA, true);
        String id = S.EnvMacro.ID.get(cfg);
        EnvMacroManager mgr = env.getMacroManager();
        CfgMacro macro = new CfgMacro(cfg);
        // Checked before anything is written, so a caller cannot create a macro that grants
        // permissions they do not hold themselves.
        checkPermissions(currentUser(), macro);
        // The macro is created inside a commit of its new directory, with the id in the commit
        // message. The macro returned is read back from the manager.
        env.gt().commitDir(new File(mgr.getDir(), id), () -> mgr.createMacro(macro), "Add macro %s", id);
        return mgr.getMacro(id);
    }

    @JSON
    @Post
    @Route("/api/env/macro/:id")
    @WithPermission("CONFIGURE")
    public EnvMacro updateMacro(String id) throws Exception {
        Config cfg = readPostConfig(S.EnvMacro._SCHEMA, true);
        EnvMacroManager mgr = env.getMacroManager();
        EnvMacro old = mgr.getMacro(id);
        // Each schema property missing from the posted config is copied from the stored macro. A
        // POST that sends only some fields therefore keeps the rest. For example, posting just a
        // new script keeps the old granted permissions.
        for (Property<?> pty : S.EnvMacro._SCHEMA.getProperties()) {
            if (!pty.isSet(cfg))
                pty.set(cfg, pty.getString(old.asConfig()));
        }
        CfgMacro macro = new CfgMacro(cfg);
        // The check runs on the merged config, so granted permissions carried over unchanged from
        // the stored macro are checked against the caller too.
        checkPermissions(currentUser(), macro);
        env.gt().commitDir(old.getDir(), () -> mgr.updateMacro(macro), "Update macro %s", id);
        return mgr.getMacro(id);
    }

    /**
     * Throws on the first granted permission the user does not hold. A macro that grants nothing
     * always passes.
     */
    private void checkPermissions(FlakUser user, CfgMacro macro) {
        for (String perm : macro.getGrantedPermissions()) {
            if (!user.hasPermission(perm))
                throw new IllegalStateException("User " + user.getId()
                        + " cannot grant permission " + perm + " to a macro");
        }
    }

    @JSON
    @Delete
    @Route("/api/env/macro/:id")
    @WithPermission("CONFIGURE")
    public EnvMacro deleteMacro(String id) {
        EnvMacroManager mgr = env.getMacroManager();
        EnvMacro old = mgr.getMacro(id);
        // The macro read before deletion is what the route returns.
        env.gt().commitDir(old.getDir(), () -> mgr.deleteMacro(old), "Delete macro %s", id);
        return old;
    }

    @JSON
    @Route("/api/env/macro/:id")
    public EnvMacro getMacro(String id) {
        return env.getMacroManager().getMacro(id);
    }

    @JSON
    @Route("/api/env/macro")
    public Collection<EnvMacro> getMacros() {
        return env.getMacroManager().getMacros();
    }

    /**
     * Merge function for the execution slot. If an id is already stored, it throws and names that
     * macro. Otherwise the slot takes the new id.
     */
    private static final BinaryOperator<String> PREVENT_CONCURRENT_MACRO = (previous, next) -> {
        if (previous != null) {
            throw new IllegalStateException("Already executing macro '" + previous + "'");
        }
        return next;
    };

    @JSON
    @Post
    @Route("/api/env/macro/:id/execute")
    public CLIExecResponse executeMacro(Request request, String id) throws Exception {
        EnvMacro macro = env.getMacroManager().getMacro(id);
        CLIExecRequest req = new CLIExecRequest(macro.getScript());
        // The allowControlChars query flag defaults to true when absent.
        req.allowControlChars = request.getQuery().getBool("allowControlChars", true);
        FlakSession session = currentSession();
        FlakUser user = session.getUser();
        String requiredPermission = macro.getRequiredPermission();
        // A denial is audited only for macros that require auditing, and it always ends in a 403.
        if (!user.hasPermission(requiredPermission)) {
            if (macro.mustAudit()) {
                srv.boot.auditCurrentUser(AuditAction.MACRO_EXEC_DENY, req);
            }
            throw new HttpException(403, "No permission (" + requiredPermission + " is required)");
        }

        Set<String> granted = macro.getGrantedPermissions();
        // Empties the cookie store of the JVM-wide default handler before the run. The cast
        // expects that handler to be a CookieManager or null.
        CookieManager mgr = (CookieManager) CookieHandler.getDefault();
        if (mgr != null) {
            mgr.getCookieStore().removeAll();
        }
        String token = null;
        // Claims the slot before the try. If another macro is running, this throws without
        // reaching the finally, so the other run's slot is left untouched.
        executedMacro.accumulateAndGet(id, PREVENT_CONCURRENT_MACRO);
        try {
            // With granted permissions, the run uses a temporary user with the caller's login and
            // super-user flag. Its permissions are granted plus the caller's own, joined by
            // commas. For example, granted {DEPLOY} and caller {VIEW} give "DEPLOY,VIEW" in set
            // order.
            if (!granted.isEmpty()) {
                PsrvUser psrvUser = (PsrvUser) user;
                granted.addAll(psrvUser.getPermissions());
                DummyPsrvUser tmpUser = new DummyPsrvUser(
                        Configs.create(S.User.LOGIN, user.getId(),
                                S.User.PERMISSIONS, String.join(",", granted),
                                S.User.SUPER_USER, psrvUser.isSuperUser()));
                // A fresh token is registered as a temporary session, so the CLI client
                // authenticates as the temporary user.
                token = psm.generateToken();
                psm.addTemporarySession(new DefaultFlakSession(tmpUser, token));
            } else {
                // With nothing granted, the client reuses the caller's own session token.
                token = session.getAuthToken();
            }
            if (macro.mustAudit()) {
                srv.boot.auditCurrentUser(AuditAction.MACRO_EXEC, req);
            }
            RestCLI client = workspaces.getPSRVClient(user.getId(), token);
            return client.execute(req);
        } finally {
            // Runs after both success and failure: frees the slot for the next macro and cleans up
            // the user's client and workspace.
            executedMacro.set(null);
            workspaces.cleanClientAndWorkspace(user.getId());
            if (token != null) {
                psm.removeTemporarySession(token);
            }
        }
    }
}
