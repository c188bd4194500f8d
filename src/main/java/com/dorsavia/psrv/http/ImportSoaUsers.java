/*
 * Imports SOA groups and users into the UserAuthService, either from a bug-report zip or from
 * streams the caller passes in. Each sync fetches the existing entries, updates the ones whose key
 * matches, creates the rest, and waits up to a minute for all calls. When reset is requested it
 * then deletes the existing entries missing from the import. Outcomes per key are collected in a
 * UserListImportResult, and the zip path syncs groups before users.
 */
package com.dorsavia.psrv.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.MultiPromise;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.util.pwd.CredentialsHasherResult;
import com.dorsavia.util.pwd.PBKDF2CredentialsHasher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

public class ImportSoaUsers {
    private static final Log log = Logging.get(ImportSoaUsers.class);
    private final ProcessServer srv;
    /**
     * Used to hash each login as its own password when resetPasswords is set.
     */
    private final PBKDF2CredentialsHasher hasher;

    public ImportSoaUsers(ProcessServer srv) throws Exception {
        this.srv = srv;
        this.hasher = new PBKDF2CredentialsHasher();
    }

    public UserListImportResult importUsers(MetaInfo meta, ZipInputStream zip, boolean resetUsers, boolean resetPasswords) {
        // Runs as a notification function; the caller gets the user-sync result, and the
        // group-sync result is discarded.
        return srv.notif.function("Importing environment from bug report", (act) -> {
            act.progress("Looking for UserAuthService");
            InputStream nc = FileUtil.nonCloseable(zip);
            byte[] users = null;
            byte[] groups = null;
            // Each read on nc returns only the current entry's bytes, because a ZipInputStream
            // stops at the entry boundary; if an entry repeats, the later copy wins.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                String path = e.getName();
                if (path.equals("soa/users.json")) {
                    users = Files.readFully(nc);
                } else if (path.equals("soa/groups.json")) {
                    groups = Files.readFully(nc);
                }
            }
            // Both files are required, and nothing is imported until the whole zip has been
            // scanned; missing groups are reported before missing users.
            if (groups == null) {
                throw new IllegalArgumentException("SOA groups not found in bug report");
            }
            if (users == null) {
                throw new IllegalArgumentException("SOA users not found in bug report");
            }
            // Groups go first, so the groups users refer to are in place before the users are
            // created or updated.
            importGroups(meta, new ByteArrayInputStream(groups), resetUsers);
            return importUsers(meta, new ByteArrayInputStream(users), resetUsers, resetPasswords);
        });
    }

    private UserAuthService getService() {
        try {
            // Waits up to 30 seconds for the service; any failure, including a timeout, is
            // rethrown unchecked through ExceptUtils.rethrow.
            return srv.getContext().queryService(UserAuthService.class)
                    .get(30, TimeUnit.SECONDS);
        } catch(Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    @NotNull
    private UserListImportResult importGroups(MetaInfo meta, InputStream in, boolean reset) throws Exception {
        TypeReference<List<Group>> ref = new TypeReference<List<Group>>(){};
        List<Group> groups = UASJsonHelper.getMapper().readValue(in, ref);
        return syncGroups(meta, reset, groups.stream());
    }

    @NotNull
    private UserListImportResult importUsers(MetaInfo meta, InputStream in, boolean resetUsers, boolean resetPasswords) throws Exception {
        TypeReference<List<Config>> ref = new TypeReference<List<Config>>(){};
        List<Config> list = UASJsonHelper.getMapper().readValue(in, ref);
        return syncUsers(meta, resetUsers, resetPasswords, list.stream().map(SOAUserInfo::new));
    }

    @NotNull
    public UserListImportResult syncUsers(MetaInfo meta, boolean resetUsers, boolean resetPasswords, Stream<SOAUserInfo> users) throws Exception {
        UserAuthService svc = getService();
        Collection<User> existing = svc.getUsers().get(30, TimeUnit.SECONDS);

        // Collectors.toMap throws IllegalStateException if two existing users share a login.
        Map<String,User> map = existing.stream().collect(Collectors.toMap(User::getLogin, u -> u));

        // The result starts from the set of logins that exist before the import.
        UserListImportResult res = new UserListImportResult(map.keySet());
        MultiPromise promise = new MultiPromise();
        users.forEach(user -> {
            String login = user.getLogin();
            // Removing matched logins leaves the map holding only existing users absent from the
            // import, which are the deletion candidates below.
            User old = map.remove(login);
            if (resetPasswords) {
                // the password is reset to the user's login
                user.setPassword(null);
                try {
                    // The login is hashed as its own password, e.g. user "alice" ends with
                    // password "alice"; if hashing fails, the plain login is sent as the password
                    // with hash and salt cleared.
                    CredentialsHasherResult h = hasher.hashCredentials(login, login);
                    user.setHash(h.getHashedPassword());
                    user.setSalt(h.getSalt());
                } catch (Exception e) {
                    log.error(e, "Error while hashing password=login");
                    user.setPassword(login);
                    user.setSalt(null);
                    user.setHash(null);
                }
            }
            boolean exists = old != null;
            // Whether to update or create is decided by whether the login was in the existing set.
            Promise<?> act = exists ? svc.updateUser(meta, user) : svc.createUser(meta, user);
            promise.add(act.then(v -> {
                if (exists) {
                    res.update(login);
                } else {
                    res.add(login);
                }
            }).fail(t -> res.failed(login)));
        });

        // Per-user failures are recorded through res.failed rather than thrown, so one bad user
        // does not stop the rest.
        promise.onReady().get(1, TimeUnit.MINUTES);

        // E.g. existing {a,b,c} and import {b,d}: b is updated, d created, and with resetUsers a
        // and c are deleted.
        if (resetUsers) {
            MultiPromise promise2 = new MultiPromise();
            for (String login : map.keySet()) {
                promise2.add(svc.deleteUser(meta, login).then(__ -> res.remove(login)).fail(__ -> res.failed(login)));
            }
            promise2.onReady().get(1, TimeUnit.MINUTES);
        }
        return res;
    }

    /**
     * Same flow as syncUsers but keyed by group name and without password handling; duplicate
     * existing names make toMap throw IllegalStateException.
     */
    @NotNull
    public UserListImportResult syncGroups(MetaInfo meta, boolean resetGroups, Stream<Group> groups) throws Exception {
        UserAuthService svc = getService();
        Collection<Group> existing = svc.getGroups().get(30, TimeUnit.SECONDS);

        Map<String,Group> map = existing.stream().collect(Collectors.toMap(Group::getName, u -> u));

        UserListImportResult res = new UserListImportResult(map.keySet());
        MultiPromise promise = new MultiPromise();
        groups.forEach(group -> {
            String name = group.getName();
            Group old = map.remove(name);
            boolean exists = old != null;
            Promise<?> act = exists ? svc.updateGroup(meta, group) : svc.createGroup(meta, group);
            promise.add(act.then(v -> {
                if (exists) {
                    res.update(name);
                } else {
                    res.add(name);
                }
            }).fail(t -> res.failed(name)));
        });

        promise.onReady().get(1, TimeUnit.MINUTES);

        // Deletions start only after all creates and updates have settled, and each failed delete
        // is recorded through res.failed.
        if (resetGroups) {
            MultiPromise promise2 = new MultiPromise();
            for (String name : map.keySet()) {
                promise2.add(svc.deleteGroup(meta, name).then(__ -> res.remove(name)).fail(__ -> res.failed(name)));
            }
            promise2.onReady().get(1, TimeUnit.MINUTES);
        }
        return res;
    }
}
