/*
 * Serves REST endpoints under /api/env/host that list, read, create, edit and delete the
 * environment's hosts, along with their property files and their per-JDK java executable settings.
 * Read routes look the host up with env.getHostById(id, true) and return the host, its Config, its
 * XML form or its properties. Config and property writes run inside env.gt().commitDir(...) or
 * env.gt().commit(...) with a formatted message, scoped to the host directory or the properties
 * file. Property writes then send env.fireUpdate for the host. Every mutating route carries
 * @WithPermission: "CONFIGURE", or "START_STOP" for resetting an agent connection.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.io.Files;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.HasPropertyValues;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.impl.CfgHost;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.soa.impl.H;

import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

public class HostsHandler extends AbstractHandler {
    /**
     * Loaded once for the "Host" type and used to parse posted host configs in updateHost and
     * readOptionalConfig; getHostSchema loads the schema again on each call instead of returning
     * this field.
     */
    private static final Schema SCHEMA = SchemaHandler.load("Host");

    public HostsHandler(ProcessServer srv) {
        super(srv);
    }

    @Route("/api/env/host")
    @JSON
    public Collection<Host> getHosts() {
        return env.getHosts();
    }

    @Route("/api/env/host/:id")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public Config updateHost(String id) throws Exception {
        // Parses the request body against the Host schema; with WARN_IGNORE, entries the schema
        // does not know are reported as warnings and dropped rather than failing the request.
        Config cfg = readPostConfig(SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_IGNORE, true);
        // The host is fetched first because commitDir needs its directory to scope the commit.
        Host host = env.getHostById(id, true);
        env.gt().commitDir(host.getDir(), () -> env.updateHost(cfg), "Update host %s", id);
        // Returns the parsed request config, not a config read back from the host after the
        // update.
        return cfg;
    }

    @Route("/api/env/host/:id")
    @JSON
    public Host getHost(String id) {
        return env.getHostById(id, true);
    }

    @Route("/api/env/host/:id/config")
    @JSON
    public Config getHostConfig(String id) {
        return env.getHostById(id, true).asConfig();
    }

    @Route("/api/env/host/:id/config/schema")
    @JSON
    public Schema getHostSchema(String id) {
        return SchemaHandler.load("Host");
    }

    @Route("/api/env/host/:id/config/xml")
    public String getHostConfigXml(String id) {
        return env.getHostById(id, true).asConfig().toXML();
    }

    @Route("/api/env/host/:id/properties")
    @JSON
    public Config getHostProperties(String id) {
        return env.getHostById(id, true).getPropertiesMgr().getProperties();
    }

    @Route("/api/env/host/:id/properties/raw")
    public String getHostPropertiesRaw(String id) throws IOException {
        return env.getHostById(id, true).getPropertiesMgr().getPropertiesRaw();
    }

    @Route("/api/env/host/:id/properties/raw")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public String setHostPropertiesRaw(String id, Map<String,Object> map) throws IOException {
        // The raw text must arrive under the "data" key; a non-String value fails the cast here,
        // before anything is written.
        String data = (String)map.get("data");
        HasPropertyValues mgr = env.getHostById(id, true).getPropertiesMgr();
        env.gt().commitDir(mgr.getPropertiesFile(), () -> mgr.setPropertiesRaw(data),
                "Update host properties (raw) in %s", id);
        // The host is looked up again after the write so the update event carries it as it stands
        // after the change.
        env.fireUpdate(Host.class, env.getHostById(id, true));
        // Returns the text read back from the manager after the commit, not the posted string.
        return mgr.getPropertiesRaw();
    }

    @Route("/api/env/host/:id/properties")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public Config setHostProperties(String id, Config cfg) {
        HasPropertyValues mgr = env.getHostById(id, true).getPropertiesMgr();
        env.gt().commitDir(mgr.getPropertiesFile(), () -> mgr.setProperties(cfg),
                "Update host properties in %s", id);
        env.fireUpdate(Host.class, env.getHostById(id, true));
        return mgr.getProperties();
    }

    @Route("/api/env/host/:id/properties")
    @Delete
    @JSON
    @WithPermission("CONFIGURE")
    public Config deleteHostProperties(String id) {
        HasPropertyValues mgr = env.getHostById(id, true).getPropertiesMgr();
        // clearProperties runs inside the commit scoped to the properties file, the same way the
        // raw and structured writes do.
        env.gt().commitDir(mgr.getPropertiesFile(), mgr::clearProperties,
             "Delete host properties in %s", id);
        env.fireUpdate(Host.class, env.getHostById(id, true));
        return mgr.getProperties();
    }

    @Route("/api/env/host/:id/config")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public Config updateHostConfig(String id) throws Exception {
        // Alias of updateHost under the /config path, with the same parsing and commit.
        return updateHost(id);
    }

    @Route("/api/env/host/:id/resetConnection")
    @Post
    @WithPermission("START_STOP")
    public void resetConnection(String id) {
        // The access check uses the agent name built from the id, e.g. host "h1" is checked as
        // "AGENT-h1", before that host's agent session is reset.
        checkProcessAccess("AGENT-" + id);
        srv.getAgentManager().getSessionForHostId(id).resetConnection();
    }

    @Route("/api/env/host/:id")
    @Delete
    @JSON
    @WithPermission("CONFIGURE")
    public String deleteHost(String id) throws Exception {
        env.deleteHost(id);
        return id;
    }

    /**
     * Request body for setJava and removeJava: a null version targets the host-wide executable,
     * and any other version targets the jdk entry with that version.
     */
    public static class SetJava {
        public Integer version;
        public String path;
    }

    @Route("/api/env/host/:id/setJava")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public void setJava(String id, SetJava req) {
        Host host = env.getHostById(id, true);
        // Changes are made on a clone of the host's config, and the result is applied through
        // env.updateHost inside the commit.
        Config cfg = host.asConfig().clone();
        if (req.version == null) {
            S.Host.JAVA_EXECUTABLE.set(cfg, req.path);
        } else {
            String name = S.Host.jdk._SCHEMA.getName();
            // Dropping any jdk node with the same version before adding keeps one entry per
            // version; e.g. posting version 17 with a new path replaces the earlier 17 entry.
            cfg.removeNodeMatching(name, Configs.create(S.Host.jdk.JDK_VERSION, req.version));
            cfg.addNode(name, Configs.create(S.Host.jdk.JDK_VERSION, req.version, S.Host.jdk.JAVA_EXECUTABLE, req.path));
        }
        // With a null version the message shows "null" as the JDK, because %s formats null that
        // way.
        env.gt().commitDir(host.getDir(), () -> env.updateHost(cfg),
                "Update java executable in host %s for JDK %s", id, req.version);
    }

    @Route("/api/env/host/:id/setJava")
    @Delete
    @JSON
    @WithPermission("CONFIGURE")
    public void removeJava(String id,  SetJava req) {
        Host host = env.getHostById(id, true);
        Config cfg = host.asConfig().clone();
        // Mirrors setJava: a null version unsets the host-wide executable, otherwise the jdk node
        // for that version is removed; the request path is not used here.
        if (req.version == null) {
            S.Host.JAVA_EXECUTABLE.remove(cfg);
        } else {
            String name = S.Host.jdk._SCHEMA.getName();
            cfg.removeNodeMatching(name, Configs.create(S.Host.jdk.JDK_VERSION, req.version));
        }
        env.gt().commitDir(host.getDir(), () -> env.updateHost(cfg),
                "Unset java executable in host %s for JDK %s", id, req.version);
    }

    @Route("/api/env/host")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public Host addHost() throws IOException {
        // An empty body yields null, which makes addHost0 create a default host.
        Config cfg = readOptionalConfig();
        return env.gt().commit((trx) -> {
            Host host = addHost0(cfg);
            // The directory is added to the transaction after the host is created, since it is
            // only known from the host that addHost0 returns.
            trx.addDir(host.getDir());
            return host;
        }, "Create new host");
    }

    /**
     * A non-null config is wrapped in a CfgHost and added as given; a null config falls back to
     * env.createHost().
     */
    private Host addHost0(Config cfg) throws Exception {
        if (cfg != null)
            return env.addHost(new CfgHost(cfg));
        return env.createHost();
    }

    @Route("/api/env/host/quickAdd")
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    public Host addHostQuick() throws Exception {
        // Body fields: "hostname" (required in practice, since it becomes the id), "check" to
        // resolve it first, and "noDefaultNetwork" to skip the default route.
        Config cfg = readPostConfig();
        String hostname = cfg.getString("hostname");
        boolean check = cfg.getBoolean("check");
        boolean createDefaultNetwork = !cfg.getBoolean("noDefaultNetwork");
        if (check) {
            // Used only for its side effect: an unresolvable name throws UnknownHostException
            // here, before any commit starts.
            InetAddress.getAllByName(hostname);
        }
        return env.gt().commit((trx) -> {
            // The hostname is used as both id and name, e.g. "build01" gives a host with id and
            // name "build01".
            CfgHost host = new CfgHost(Configs.create(H.ID, hostname, H.NAME, hostname));
            if (createDefaultNetwork) {
                // Adds a route named "default" that points at the hostname itself.
                host.addRoute("default", hostname);
            }
            Host newHost = env.addHost(host);
            trx.addDir(newHost.getDir());
            return newHost;
        }, "Create new host %s", hostname);
    }

    private Config readOptionalConfig() throws IOException {
        // An empty body adds a default host; a bad config is reported.
        String json = new String(Files.readFully(getRequest().getInputStream()), StandardCharsets.UTF_8);
        // A body of only whitespace counts as empty; otherwise entries unknown to the schema are
        // silently ignored (IGNORE), unlike updateHost, which warns.
        return json.isBlank() ? null : Configs.parseJson(SCHEMA, getPropertyCodec(), json, JsonConfigParser.UnknownEntryBehaviour.IGNORE, false);
    }
}
