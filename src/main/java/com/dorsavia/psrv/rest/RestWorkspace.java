/*
 * Drives package and distribution clone workflows on a remote workspace through RestApi. A package
 * clone is created or opened for editing by a POST, can be published into a RestVersionedPackage,
 * and can be fetched again by id. Each method builds its URL from the given ids, sends one request
 * and wraps the response in an object that keeps the same api, so later calls on that object reach
 * the same server. publish and setModuleOrganisation address the clone on the server through
 * pkg.getId().
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.Maps;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

import java.util.Map;

public class RestWorkspace {
    private final RestApi api;

    public RestWorkspace(RestApi api) {
        this.api = api;
    }

    public RestPackageClone createPackage(String id) throws Exception {
        // The id travels as a query parameter, so "billing" posts to
        // /api/workspace/package?id=billing; the body and schema arguments are both null.
        return new RestPackageClone(api, api.rest.postAndGetConfig("/api/workspace/package?id=" + id, null, null));
    }

    public RestPackageClone editPackage(String packageId, String version) throws Exception {
        // The version is sent as a one-entry map, and the raw response map is handed to
        // RestPackageClone both as a PtyConfig view and as the map itself.
        Map<String,Object> map = api.rest.postMap("/api/repository/package/" + packageId + "/edit", Maps.mapify("version", version));
        return new RestPackageClone(api, new PtyConfig(map), map);
    }

   public RestVersionedPackage publish(RestPackageClone pkg, String version, String releaseNotes) throws Exception {
        // The response is read against the VersionedPackage schema, and the resulting Config
        // becomes the returned RestVersionedPackage.
        Config cfg = api.rest.postAndGetConfig(
                "/api/workspace/packageClone/" + pkg.getId() + "/publish",
                Maps.mapify("version", version, "releaseNotes", releaseNotes),
                S.VersionedPackage._SCHEMA);
        return new RestVersionedPackage(api, cfg);
    }

    // -------------------------------------------------------------------------------------------
    //
    // Clone collaboration
    //
    // -------------------------------------------------------------------------------------------

    public RestPackageClone getPackageClone(String id) {
        Map<String, Object> map = api.rest.getMap("/api/workspace/packageClone/" + id);
        return new RestPackageClone(api, new PtyConfig(map), map);
    }

    /**
     * Sets the organisation of a module instance in the given package clone.
     */
    public void setModuleOrganisation(RestPackageClone pkg, ModuleInstance instance, String org) {
        // The URL is the clone segment from Urls.PACKAGE_CLONE followed by the instance segment
        // and "/setOrg", and the new org is posted as the JSON object {org: ...}.
        String url = Urls.PACKAGE_CLONE(pkg.getId()) + Urls.INSTANCE(instance.getId()) + "/setOrg";
        api.rest.postJSON(url, Maps.mapify("org", org));
    }

    public RestDistribClone getDistribClone(String id) throws Exception {
        String json = api.rest.getString("/api/workspace/distribClone/" + id);
        // The JSON text is parsed into a Config with JsonUtils.MAPPER, and a parse failure
        // propagates as the declared Exception. The DistribClone schema is set before wrapping, so
        // the clone reads its fields under that schema.
        Config cfg = JsonUtils.MAPPER.readValue(json, Config.class);
        cfg.setSchema(S.DistribClone._SCHEMA);
        // api.repo is passed as the clone's repository alongside api itself.
        return new RestDistribClone(cfg, api.repo, api);
    }
}
