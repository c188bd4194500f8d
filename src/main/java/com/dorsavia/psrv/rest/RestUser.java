/*
 * Represents a user whose settings are held in a Config and saves them by posting that config to
 * the server's user endpoint, keyed by login. getDir returns null, so the user has no local
 * directory.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.http.auth.CfgUser;

import java.io.File;

public class RestUser extends CfgUser {

    private RestApi  api;

    public RestUser(Config cfg, RestApi api) {
        super(cfg);
        this.api = api;
    }

    @Override
    public File getDir() {
        return null;
    }

    @Override
    public void save() {
        api.rest.post("/api/env/user/" + getLogin(), cfg);
    }

}
