package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.util.Maps;

import flak.Query;
import flak.annotations.Route;
import flak.jackson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds the configuration entries of processes, instances and hosts whose name or value contains
 * the text q (case ignored).
 */
public class SearchHandler extends AbstractHandler {

    public SearchHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/config/search")
    @JSON
    public List<Map<String, Object>> search(Query q) {
        String text = q.get("q", "").toLowerCase();
        List<Map<String, Object>> res = new ArrayList<>();
        env.streamProcesses().forEach(p -> search("process", p.getId(), "", p.asConfig(), text, res));
        env.streamModuleInstances().forEach(i -> search("instance", i.getId(), "", i.getConfig(false), text, res));
        env.getHosts().forEach(h -> search("host", h.getId(), "", h.asConfig(), text, res));
        return res;
    }

    private static void search(String type, String id, String path, Config cfg, String text, List<Map<String, Object>> res) {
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
            search(type, id, path + node.getName() + ".", node, text, res);
        }
    }
}
