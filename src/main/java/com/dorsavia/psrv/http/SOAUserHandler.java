/*
 * Serves the JSON HTTP API for users and groups of the user authentication service: listing,
 * reading, creating, updating, deleting and bulk import. Each endpoint first calls getService,
 * which looks the service up lazily through the server context, caches it and follows its status
 * through a listener. Every service call returns a promise awaited with a 30_000 bound. Updates
 * fetch the stored user or group and fill every field the request leaves unset from it before
 * sending the result back. A MetaInfo argument, built per request by the extractor registered in
 * the constructor, tags each change with the acting user.
 */
package com.dorsavia.psrv.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.cli.cmd.soa.user.SOAUserUpdate;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.soa.ServiceMetaEvent;
import com.dorsavia.soa.ServiceStatus;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.MetaInfoImpl;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.util.ParseUtils;

import flak.App;
import flak.HttpException;
import flak.Query;
import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithAnyPermission;
import flak.spi.AbstractApp;
import flak.spi.ArgExtractor;
import flak.spi.SPRequest;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class SOAUserHandler extends AbstractHandler {
    private static final Log log = Logging.get(SOAUserHandler.class);

    /**
     * Volatile because the promise callback writes it while request threads read it; non-null
     * means the lookup has completed.
     */
    private volatile UserAuthService svc;
    /**
     * Written only by onStatus; getService treats any value other than READY, including the
     * initial null, as not ready.
     */
    private volatile ServiceStatus status;

    /**
     * Guarded by synchronized(this) so concurrent first calls share a single lookup; it is never
     * reset afterwards, so a failed lookup is not retried.
     */
    private Promise<UserAuthService> servicePromise;

    /**
     * Registers an extractor so that any handler parameter of type MetaInfo receives a fresh
     * object for the current request.
     */
    public SOAUserHandler(ProcessServer srv, App app, SetUserIdPlugin userIdPlugin) {
        super(srv);
        ((AbstractApp) app).addCustomExtractor(MetaInfo.class,
                new ArgExtractor<MetaInfo>(5) {
                    @Override
                    public MetaInfo extract(SPRequest request) {
                        MetaInfoImpl info = new MetaInfoImpl();
                        // For example, a current user "admin" gives an on-behalf value of
                        // "psrv/admin".
                        info.setOnBehalf("psrv/" + userIdPlugin.getCurrentUser());
                        return info;
                    }
                });
    }

    /**
     * Runs as the lookup promise's success callback.
     */
    private void setService(UserAuthService svc) {
        this.svc = svc;
        // svc is published before this listener exists, so until a status event arrives, fast-path
        // callers get "not ready".
        svc.getServiceManager().addListener(this::onStatus);
    }

    private void onStatus(ServiceMetaEvent e) {
        status = e.getStatus();
    }

    private UserAuthService getService() {
        // Fast path once the service is known: no locking, only the status check.
        if (svc != null) {
            if (status != ServiceStatus.READY)
                throw new IllegalStateException("User authentication service not ready");
            return svc;
        }
        // Only creation of the promise is locked; the wait below happens outside the lock so other
        // threads are not serialized on it.
        synchronized (this) {
            if (servicePromise == null) {
                servicePromise = srv.getContext().queryService(UserAuthService.class)
                        .then(this::setService)
                        .fail(log::error);
            }
        }
        try {
            // Callers reaching this line get the service straight from the promise without the
            // READY check; only later calls go through the fast path.
            return servicePromise.get(5000);
        } catch (Exception e) {
            // Covers both a lookup failure and the 5000 wait running out.
            throw new IllegalStateException("User authentication service not found", e);
        }
    }

    @JSON
    @Route("/api/soa/user")
    @WithAnyPermission({"SOA_VIEW", "SOA_RESET_PWD", "SOA_ADMIN", "ADMIN"})
    public Object getUsers(Query q) throws Exception {
        // Accepts "list" (the default) or "map"; any other value ends in IllegalArgumentException
        // after the users are fetched.
        String format = q.get("format", "list");
        Stream<User> users = getService().getUsers().get(30_000).stream()
                .sorted(Comparator.comparing(user -> String.valueOf(user.getLogin())));
        // "map" yields a LinkedHashMap keyed by login in sorted order; when two users share a
        // login, the first in sorted order is kept.
        if (format.equals("map"))
            return users.collect(Collectors.toMap(user -> String.valueOf(user.getLogin()), u -> u, (u, v) -> u, LinkedHashMap::new));
        else if (format.equals("list"))
            return users.collect(Collectors.toList());
        throw new IllegalArgumentException("Invalid format: " + format);
    }

    @JSON
    @Route("/api/soa/group")
    @WithAnyPermission({"SOA_VIEW", "SOA_RESET_PWD", "SOA_ADMIN", "ADMIN"})
    public Object getGroups(Query q) throws Exception {
        String format = q.get("format", "list");
        Stream<Group> groups = getService().getGroups().get(30_000).stream()
                .sorted(Comparator.comparing(Group::getName));
        // Same format rules as getUsers, keyed by group name.
        if (format.equals("map"))
            return groups.collect(Collectors.toMap(group -> String.valueOf(group.getName()), u -> u, (u, v) -> u, LinkedHashMap::new));
        else if (format.equals("list"))
            return groups.collect(Collectors.toList());
        throw new IllegalArgumentException("Invalid format: " + format);
    }

    @JSON
    @Route("/api/soa/user/:login")
    @WithAnyPermission({"SOA_VIEW", "SOA_RESET_PWD", "SOA_ADMIN", "ADMIN"})
    public User getUser(String login) throws Exception {
        return getService().getUser(login).get(30_000);
    }

    @JSON
    @Route("/api/soa/group/:name")
    @WithAnyPermission({"SOA_VIEW", "SOA_RESET_PWD", "SOA_ADMIN", "ADMIN"})
    public Group getGroup(String name) throws Exception {
        return getService().getGroup(name).get(30_000);
    }

    @JSON
    @Post
    @Route("/api/soa/user")
    @WithAnyPermission({"SOA_ADMIN", "ADMIN"})
    public User addUser(MetaInfo meta, Config cfg) throws Exception {
        return getService().createUser(meta, new SOAUserInfo(cfg)).get(30_000);
    }

    @JSON
    @Post
    @Route("/api/soa/group")
    @WithAnyPermission({"SOA_ADMIN", "ADMIN"})
    public Group addGroup(MetaInfo meta, Config cfg) throws Exception {
        return getService().createGroup(meta, new SOAGroupInfo(cfg)).get(30_000);
    }

    @JSON
    @Post
    @Route("/api/soa/user/:login")
    @WithAnyPermission({"SOA_RESET_PWD", "SOA_ADMIN", "ADMIN"})
    public User updateUser(MetaInfo meta, String login, Config cfg) throws Exception {
        // The stored user is fetched before the permission check, so an unknown login fails here
        // whatever the caller's rights.
        UserAuthService svc = getService();
        User user = svc.getUser(login).get(30_000);

        // A caller who is neither admin nor a password resetter sending a reset field is refused
        // with 401.
        if (!canExecuteCmd(cfg))
            throw new HttpException(401, "No permission");

        // Non-admins get only password, passwordUpdateTimestamp and blocked forwarded; every other
        // field in their body is dropped.
        Config update = isAdmin() ? cfg : passwordResetFields(cfg);
        User updatedUser = svc.updateUser(meta, mergeUserInfo(update, user)).get(30_000);
        // The flag is read from the full request body, and the second call's result replaces the
        // one from updateUser.
        if (cfg.getBoolean(SOAUserUpdate.CLEAR_AUTHENTICATION)) {
            updatedUser = svc.setAuthentication(meta, updatedUser.getLogin(), null).get(30_000);
            return updatedUser;
        }
        return updatedUser;
    }

    /**
     * Admins pass outright; others need at least one reset field in the body plus SOA_RESET_PWD.
     * For example, {password:"x"} passes for a resetter, while {label:"x"} does not.
     */
    private boolean canExecuteCmd(Config cfg) {
        if (isAdmin())
            return true;
        return (cfg.getString("password") != null || cfg.getString("passwordUpdateTimestamp") != null || cfg.getString("blocked") != null)
                && currentUser().hasPermission("SOA_RESET_PWD");
    }

    private boolean isAdmin() {
        return currentUser().hasPermission("SOA_ADMIN") || currentUser().hasPermission("ADMIN");
    }

    /**
     * Copies only the keys that are present into a new Config, e.g. {password:"p", label:"L"}
     * becomes {password:"p"}.
     */
    private static Config passwordResetFields(Config cfg) {
        Config res = Configs.create();
        for (String key : new String[]{"password", "passwordUpdateTimestamp", "blocked"}) {
            String value = cfg.getString(key);
            if (value != null)
                res.set(key, value);
        }
        return res;
    }

    @JSON
    @Post
    @Route("/api/soa/setUsers")
    @WithAnyPermission({"SOA_ADMIN", "ADMIN"})
    public UserListImportResult setUsers(MetaInfo meta, Request r) throws Exception {
        // The whole body is read into memory before parsing.
        boolean reset = getBooleanArg("reset");
        byte[] data = Files.readFully(r.getInputStream());
        return new ImportSoaUsers(srv).syncUsers(meta, reset, false,
                parseJsonUsers(data).stream().map(SOAUserInfo::new));
    }

    private List<Config> parseJsonUsers(byte[] data) throws IOException {
        // Chooses the shape from the first byte: '[' is a list and '{' is a single object wrapped
        // in a one-element list. Anything else, including leading whitespace, is rejected, and an
        // empty body makes data[0] throw ArrayIndexOutOfBoundsException.
        switch (data[0]) {
            case '[': {
                TypeReference<List<Config>> ref = new TypeReference<List<Config>>() {};
                return UASJsonHelper.getMapper().readValue(data, ref);
            }
            case '{':
                return Collections.singletonList(UASJsonHelper.getMapper().readValue(data, Config.class));
        }
        throw new IllegalArgumentException("Invalid data");
    }

    @JSON
    @Post
    @Route("/api/soa/setGroups")
    @WithAnyPermission({"SOA_ADMIN", "ADMIN"})
    public @NotNull UserListImportResult setGroups(MetaInfo meta, Request r) throws Exception {
        boolean reset = getBooleanArg("reset");
        byte[] data = Files.readFully(r.getInputStream());
        return new ImportSoaUsers(srv)
                .syncGroups(meta, reset, parseJsonGroups(data).stream());
    }

    /**
     * Same first-byte dispatch as parseJsonUsers, but the JSON is read straight into Group
     * objects.
     */
    private List<Group> parseJsonGroups(byte[] data) throws Exception {
        switch (data[0]) {
            case '[': {
                TypeReference<List<Group>> ref = new TypeReference<List<Group>>() {
                };
                return UASJsonHelper.getMapper().readValue(data, ref);
            }
            case '{': {
                Group group = UASJsonHelper.getMapper().readValue(data, Group.class);
                return Collections.singletonList(group);
            }
            default:
                throw new IllegalArgumentException("Invalid data");
        }
    }

    @JSON
    @Post
    @Route("/api/soa/group/:name")
    @WithAnyPermission({"SOA_ADMIN", "ADMIN"})
    public Group updateGroup(String name, MetaInfo meta, Config cfg) throws Exception {
        // The update is built from the stored group, so an unknown name fails before anything is
        // sent.
        UserAuthService svc = getService();
        Group group = svc.getGroup(name).get(30_000);
        SOAGroupInfo grp = mergeGroupInfo(cfg, group);

        return svc.updateGroup(meta, grp).get(30_000);
    }

    private SOAGroupInfo mergeGroupInfo(Config cfg, Group group) throws IOException {
        // Copy missing properties
        String json = Json.MAP.writeValueAsString(group);
        // Round-trips the stored group through JSON so the schema properties can read it as a
        // Config.
        Config old = Json.MAP.readValue(json, Config.class);
        // A request value wins; a stored value is copied only when the request leaves that
        // property unset.
        for (Property<?> pty : S.SOAGroup._SCHEMA.getProperties()) {
            if (!pty.isSet(cfg) && pty.isSet(old))
                pty.set(cfg, pty.getString(old));
        }
        // Merge permissions
        List<Config> set = cfg.getNodes("permission");
        List<Config> revoke = cfg.getNodes("revoke");
        List<Config> grant = cfg.getNodes("grant");
        // Grant/revoke mode rebuilds the list from the stored permissions and cannot be combined
        // with an explicit "permission" list.
        if (!revoke.isEmpty() || !grant.isEmpty()) {
            if (!set.isEmpty())
                throw new IllegalArgumentException("Cannot set and grant/revoke permissions at the same time");
            for (Config c : revoke)
                old.removeNodeMatching("permission", c);
            // Removing before adding keeps a granted permission from appearing twice.
            for (Config c : grant) {
                old.removeNodeMatching("permission", c);
                old.addNode("permission", c);
            }
            // For example, stored A and B with revoke B and grant C leaves A and C, which are
            // appended to cfg as its permission nodes.
            old.streamNodes("permission").forEach(p -> cfg.addNode("permission", p));
        }
        return new SOAGroupInfo(cfg);
    }

    /**
     * Mutates cfg in place; the returned SOAUserInfo wraps that same cfg.
     */
    private SOAUserInfo mergeUserInfo(Config cfg, User user) throws IOException {
        // Copy missing properties
        String json = Json.MAP.writeValueAsString(user);
        Config old = Json.MAP.readValue(json, Config.class);
        SOAUserInfo res = new SOAUserInfo(cfg);
        // Must run before the copy loop. When the request names no groups at all, this writes the
        // stored group list into cfg, so groups survive the update.
        addRemoveGroups(cfg, user);
        for (Property<?> pty : S.SOAUser._SCHEMA.getProperties()) {
            String ptyName = pty.getName();
            // Make sure that svc.updateUser does not erase groups or authentication, unless asked.
            if (ptyName.equals(S.SOAUser.GROUP_NAMES.getName()) || ptyName.equals(S.SOAUser.AUTHENTICATION.getName()))
                continue;
            if (!pty.isSet(cfg) && pty.isSet(old))
                pty.set(cfg, pty.getString(old));
        }

        // Merge user extra info
        Config oldProps = user.getProperties();
        Config newProps = res.getProperties();
        // For example, stored properties {dept:X, site:Y} and a request setting dept=Z give dept=Z
        // and site=Y.
        if (oldProps != null) {
            for (String key : oldProps.propertyNames()) {
                if (!newProps.isSet(key))
                    res.setProperty(key, oldProps.getString(key));
            }
        }
        return res;
    }

    /**
     * Explicit groupNames take precedence and exclude addGroups or removeGroups; otherwise the
     * list is computed from the stored groups.
     */
    private void addRemoveGroups(Config cfg, User user) {
        String addGroups = cfg.getString("addGroups");
        String removeGroups = cfg.getString("removeGroups");
        if (S.SOAUser.GROUP_NAMES.isSet(cfg)) {
            if (addGroups != null || removeGroups != null)
                throw new IllegalArgumentException("Cannot use -addGroups or -removeGroups and -groupNames at the same time");
            return;
        }

        // A set, so duplicates collapse and the stored order is not kept.
        HashSet<String> groups = new HashSet<>(user.getGroupNames());

        if (addGroups != null)
            Collections.addAll(groups, ParseUtils.splitParams(addGroups));
        // Removal runs after addition, so a name in both lists ends up removed. For example,
        // stored [a,b] with add "c" and remove "a" gives {b,c}.
        if (removeGroups != null)
            for (String grp : ParseUtils.splitParams(removeGroups))
                groups.remove(grp);

        S.SOAUser.GROUP_NAMES.set(cfg, groups.toArray(new String[0]));
    }

    @JSON
    @Delete
    @Route("/api/soa/user/:login")
    @WithAnyPermission({"SOA_ADMIN", "ADMIN"})
    public void deleteUser(String login, MetaInfo meta) throws Exception {
        // Waits for the deletion to complete so that failures surface as errors of this request.
        getService().deleteUser(meta, login).get(30_000);
    }

    @JSON
    @Delete
    @Route("/api/soa/group/:name")
    @WithAnyPermission({"SOA_ADMIN", "ADMIN"})
    public void deleteGroup(String name, MetaInfo meta) throws Exception {
        getService().deleteGroup(meta, name).get(30_000);
    }
}
