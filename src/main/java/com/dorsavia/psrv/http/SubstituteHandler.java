/*
 * Computes the effective properties of one process by layering configs into one Properties object,
 * each later layer overwriting earlier keys, then substituting references and install
 * placeholders. The result is a TreeMap, so its keys come back sorted.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.impl.InstallPropResolver;
import com.dorsavia.util.PropertiesUtils;

import flak.annotations.Route;
import flak.jackson.JSON;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The properties a process gets: those of the environment, then of its host, then its own extra
 * properties, with $(name) references and ${install.xxx} placeholders substituted.
 */
public class SubstituteHandler extends AbstractHandler {

    public SubstituteHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/config/properties/:processId")
    @JSON
    public Map<Object, Object> getProperties(String processId) {
        checkProcessAccess(processId);
        Process ps = env.getProcess(processId);
        Properties p = new Properties();
        add(p, env.getPropertiesMgr().getProperties());
        // A process with no host id, or with an id that getHostById does not find, skips the host
        // layer.
        Host host = ps.getHostId() == null ? null : env.getHostById(ps.getHostId(), false);
        if (host != null) {
            add(p, host.getProperties());
        }
        add(p, ps.getExtraProperties());
        // The substitution context is a copy of the merged properties plus processId and hostId,
        // so references can use those two names; a missing host id becomes the text null.
        Properties context = new Properties();
        context.putAll(p);
        context.put("processId", ps.getId());
        context.put("hostId", String.valueOf(ps.getHostId()));
        // With no group id, or a group that is not found, installProps is null and is passed to
        // evaluate that way.
        ProcessGroup g = ps.getGroupId() == null ? null : env.getGroup(ps.getGroupId(), false);
        Config installProps = g == null ? null : g.getInstallProps();
        Map<Object, Object> res = new TreeMap<>(PropertiesUtils.substitute(p, context));
        // Only String values go through install-placeholder evaluation; any other value is kept as
        // it is.
        res.replaceAll((k, v) -> v instanceof String ? InstallPropResolver.evaluate((String) v, installProps) : v);
        return res;
    }

    private static void add(Properties p, Config cfg) {
        if (cfg != null) {
            p.putAll(cfg.toProperties());
        }
    }
}
