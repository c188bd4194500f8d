/*
 * Represents one organisation/name/version module held on a remote server. Its fields live in a
 * Config inherited from CfgVersionedModule, and the server is called through RestApi for its
 * schema and files. The second constructor builds that Config from three strings under the keys
 * org, name and rev. isDev is always false, and the resolved state is read from the config's
 * "resolved" flag.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.TodoException;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.impl.CfgVersionedModule;
import com.dorsavia.soa.resfind.ResourceInfo;

import java.io.File;
import java.util.Collection;

public class RestVersionedModule extends CfgVersionedModule {

    private final RestApi   api;

    public RestVersionedModule(RestApi api, Config cfg) {
        super(cfg);
        this.api = api;
    }

    public RestVersionedModule(RestApi api, String org, String name, String rev) {
        this(api, Configs.create("org", org, "name", name, "rev", rev));
    }

    @Override
    public Schema getSchema() {
        // A module built without an api returns an empty SchemaImpl, so schema lookups still
        // return a value instead of dereferencing null.
        if (this.api == null) {
            return new SchemaImpl();
        }
        // The schema path is built from org, name and version; for example, org "a", name "b" and
        // version "1.0" give /api/repository/module/schema/a/b/1.0.
        return api.getSchema("/api/repository/module/schema/" + getOrg() + "/" + getName() + "/" + getVersion());
    }

    @Override
    public boolean isDev() {
        return false;
    }

    @Override
    public File getDir() {
        return null;
    }

    @Override
    public FileManager getFileManager() {
        // A new accessor is built on each call, rooted at /module/org/name/version on the rest
        // client, for example /module/a/b/1.0.
        return new RestFileAccessor(api.rest, "/module/" + getOrg() + "/" + getName() + "/" + getVersion());
    }

    @Override
    public Schema getPublishSchema() {
        throw new IllegalStateException("TODO");
    }

    @Override
    public boolean isResolved() {
        return cfg.getBoolean("resolved");
    }

    @Override
    public Collection<Dependency> getComputedDeps() {
        throw new TodoException();
    }

    @Override
    public void setComputedDeps(Collection<Dependency> deps) {
        throw new TodoException();
    }

	@Override
	public Collection<ResourceInfo> getResources() {
		throw new TodoException();
	}
}
