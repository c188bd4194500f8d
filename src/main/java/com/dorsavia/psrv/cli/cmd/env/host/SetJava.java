/*
 * Sets or removes a Java executable path on one host. The resolved host ID selects the endpoint
 * and an optional version narrows it. The remove flag chooses between a DELETE and a JSON POST
 * that carries the path.
 */
package com.dorsavia.psrv.cli.cmd.env.host;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets version,path pair on host
 */
@ServerSafe
public class SetJava extends AbstractHostCommand {
    public SetJava() {
        super("setJava", false);
        setHelp("Set the path of the java executable for a given version");
        addOption(new SimpleOption("version").setHelp("JDK version: 8, 11, 15, ... If absent, default java executable will be set/reset"));
        addOption(new BoolOption("remove").setHelp("Remove path for specified version"));
        addOption(new SimpleOption("path").setHelp("Path of java executable"));
    }

    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // A missing version defaults to "0", which is then left out of the request. A non-numeric
        // value throws NumberFormatException.
        int version = Integer.parseInt(context.getOption("version", "0"));
        Map<String, Object> map = new HashMap<>();
        // Only positive versions are sent. For example, --version 11 gives {version=11}, while no
        // option gives {}, which targets the default executable.
        if (version>0)
            map.put("version", version);
        if (context.hasOption("remove")) {
            clt.delete(Urls.HOST_SET_JAVA(id), map);
        } else {
            // The path is added only when setting; a removal sends just the optional version.
            map.put("path", context.getOption("path"));
            clt.postJSON(Urls.HOST_SET_JAVA(id), map);
        }
    }
}
