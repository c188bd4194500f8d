package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvPerms;
import com.dorsavia.psrv.util.Maps;

import flak.Query;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.FlakUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds the configuration entries of processes, instances and hosts whose name or value contains
 * the text q (case ignored). Only processes the user may access are searched, and for users
 * without ADMIN the secret values are masked before they are matched.
 */
public class SearchHandler extends AbstractHandler {

    public SearchHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/config/search")
    @JSON
    public List<Map<String, Object>> search(Query q) {
        String text = q.get("q", "").toLowerCase();
        FlakUser user = currentUser();
        List<Map<String, Object>> res = new ArrayList<>();
        env.streamProcesses().filter(p -> PsrvPerms.checkProcessAccess(user, p.getId()))
                .forEach(p -> search(user, "process", p.getId(), "", p.asConfig(), text, res));
        env.streamModuleInstances().forEach(i -> search(user, "instance", i.getId(), "", i.getConfig(false), text, res));
        env.getHosts().forEach(h -> search(user, "host", h.getId(), "", h.asConfig(), text, res));
        return res;
    }

    private static void search(FlakUser user, String type, String id, String path, Config cfg, String text, List<Map<String, Object>> res) {
        cfg = PasswordUtil.filterPasswords(user, cfg);
        if (cfg == null) {
            return;
        }
        for (String name : cfg.propertyNames()) {
            String value = cfg.getString(name);
            if (name.toLowerCase().contains(text) || (value != null && value.toLowerCase().contains(text))) {
                res.add(Maps.mapify("type", type, "id", id, "property", path + name, "value", value));
            }
        }
        for (Config node : cfg.getAllNodes()) {
            search(user, type, id, path + node.getName() + ".", node, text, res);
        }
    }
}
