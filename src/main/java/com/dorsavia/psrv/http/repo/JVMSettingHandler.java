/*
 * Serves REST endpoints for JVM settings held by the repository's JVMSettingsManager: listing,
 * adding, updating and deleting them, and pushing one into or out of existing processes. Each
 * write first changes the setting inside a repository commit through repo.gt(). When processes
 * must follow, it then runs a second commit through env.gt() that applies, unplugs or removes the
 * setting. Reads need no permission, while every mutating route requires CONFIGURE.
 */
package com.dorsavia.psrv.http.repo;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.http.AbstractHandler;
import com.dorsavia.psrv.repo.JVMSetting;
import com.dorsavia.psrv.repo.JVMSettingsManager;
import com.dorsavia.psrv.repo.impl.S;

import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.util.Collection;

public class JVMSettingHandler extends AbstractHandler {

    /**
     * Fetched once in the constructor from the inherited repo and shared by every route in this
     * handler.
     */
    private final JVMSettingsManager mgr;

    public JVMSettingHandler(ProcessServer srv) {
        super(srv);
        this.mgr = repo.getJvmSettingsManager();
    }

    @Route("/api/repository/jvmSetting")
    @JSON
    public Collection<JVMSetting> getSettings() {
        return mgr.getSettings();
    }

    @Route("/api/repository/jvmSetting")
    @JSON
    @Post
    @WithPermission("CONFIGURE")
    public JVMSetting addSetting() throws Exception {
        // The POST body is parsed against the JVMSetting schema, and entries the schema does not
        // know are handled with the WARN_INCLUDE behaviour.
        Config cfg = readPostConfig(S.JVMSetting._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_INCLUDE);
        // The setting is created inside the commit and its directory is added to the same
        // transaction, so the new files are part of that commit; the lambda's return value becomes
        // setting.
        JVMSetting setting = repo.gt().commit(trx -> {
            JVMSetting js = mgr.addSetting(cfg);
            trx.addDir(js.getDir());
            return js;
        }, "Add JVM setting %s", cfg);
        // Only settings flagged apply-by-default reach existing processes at creation; any other
        // setting waits for the applyAll route.
        if (setting.isApplyByDefault()) {
            env.gt().commitTrx(trx -> {
                env.applyJvmSetting(trx, setting);
            }, "Applying new setting %s: %s to existing processes", setting.getId(), setting.getArgs());
        }
        return setting;
    }

    @Route("/api/repository/jvmSetting/:id/unplug")
    @Post
    @WithPermission("CONFIGURE")
    public String unplugSetting(String id) {
        // The unplug runs only on the environment side, so the setting itself stays in the
        // repository.
        JVMSetting setting = mgr.getSetting(id);
        env.gt().commitTrx(trx -> {
            env.unplugJvmSetting(trx, setting);
        }, "Unplugging setting %s: %s from existing processes", setting.getId(), setting.getArgs());
        return "OK";
    }

    @Route("/api/repository/jvmSetting/:id/applyAll")
    @Post
    @WithPermission("CONFIGURE")
    public String applySettingInAllProcesses(String id) {
        JVMSetting setting = mgr.getSetting(id);
        env.gt().commitTrx(trx -> {
            env.applyJvmSetting(trx, setting);
        }, "Plugging setting %s in existing processes", setting.getId());
        return "OK";
    }

    @Route("/api/repository/jvmSetting/:id")
    @JSON
    @Post
    @WithPermission("CONFIGURE")
    public JVMSetting updateSetting(String id) throws Exception {
        Config cfg = readPostConfig(S.JVMSetting._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_INCLUDE);
        JVMSetting existing = mgr.getSetting(id);
        // The commit covers the manager's whole settings directory rather than one setting's
        // directory, unlike addSetting.
        JVMSetting setting = repo.gt().commitDir(mgr.getDirectory(), () -> {
            return mgr.updateSetting(id, cfg);
        }, "Update setting %s (%s)", existing.getId(), existing.getName());
        // only push to processes when the setting has just become a default one
        if (!existing.isApplyByDefault() && setting.isApplyByDefault()) {
            env.gt().commitTrx(trx -> {
                env.applyJvmSetting(trx, setting);
            }, "Applying setting %s (%s) to existing processes", setting.getId(), setting.getName());
        }
        // An update that clears the apply-by-default flag leaves processes untouched; taking the
        // setting out of them needs the unplug route.
        return setting;
    }

    @Route("/api/repository/jvmSetting/:id")
    @JSON
    @Delete
    @WithPermission("CONFIGURE")
    public JVMSetting deleteSetting(String id) {
        // The existing setting is read before deletion only to label the commit message.
        JVMSetting existing = mgr.getSetting(id);
        JVMSetting setting = repo.gt().commitDir(mgr.getDirectory(), () -> {
            return mgr.deleteSetting(id);
        }, "Delete setting %s", existing.getId());
        // Processes are cleaned up after the repository commit, using the object that
        // deleteSetting returned.
        env.gt().commitTrx(trx -> {
            env.removeJvmSetting(trx, setting);
        }, "Remove setting %s from existing processes", setting);
        return setting;
    }
}
