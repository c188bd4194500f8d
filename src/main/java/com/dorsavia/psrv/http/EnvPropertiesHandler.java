/*
 * Serves the current environment's properties as a parsed config or as raw file text, and returns
 * its schema. Each write runs inside a commit of the properties file from env.gt(), then returns
 * the properties as they are read back.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.HasPropertyValues;

import flak.annotations.Patch;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * {@link AbstractHandler} for {@code /api/env/properties} and {@code /api/env/schema} REST endpoints.
 */
public class EnvPropertiesHandler extends AbstractHandler {

    public EnvPropertiesHandler(ProcessServer srv) {
        super(srv);
    }

    //================ Properties stuff

    @Route("/api/env/properties")
    @JSON
    public Config getEnvProperties() {
        return env.getPropertiesMgr().getProperties();
    }

    @Route("/api/env/properties.file")
    public String getEnvPropertiesFile() throws IOException {
        return env.getPropertiesMgr().getPropertiesRaw();
    }

    @Route("/api/env/properties.file")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public String setEnvPropertiesRaw(Map<String,Object> map) {
        // The raw text comes from the "data" key of the posted JSON map.
        String data = (String) map.get("data");

        File file = env.getPropertiesMgr().getPropertiesFile();
        env.gt().commitDir(file, () -> {
            env.getPropertiesMgr().setPropertiesRaw(data);
        }, "Update environment.properties");
        return "OK";
    }

    @Route("/api/env/properties")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public Config setEnvProperties(Config config) {
        HasPropertyValues mgr = env.getPropertiesMgr();
        File file = mgr.getPropertiesFile();
        env.gt().commitDir(file, () -> {
            mgr.setProperties(config);
        }, "Update environment.properties");
        // Re-reading after the commit returns the stored values, not the posted config.
        return mgr.getProperties();
    }

    @Route("/api/env/properties")
    @Patch
    @JSON
    @WithPermission("CONFIGURE")
    public Config patchEnvProperties(Config config) {
        HasPropertyValues mgr = env.getPropertiesMgr();
        // Patching clones the current properties and dumps the posted entries over them. Keys not
        // posted keep their values, so a partial config is enough.
        Config props = mgr.getProperties().clone();
        config.dumpInto(props);
        File file = mgr.getPropertiesFile();
        env.gt().commitDir(file, () -> {
            mgr.setProperties(props);
        }, "Patch environment.properties");
        return mgr.getProperties();
    }

    @Route("/api/env/schema")
    @JSON
    public Schema getSchema() {
        return env.getSchema();
    }

}
