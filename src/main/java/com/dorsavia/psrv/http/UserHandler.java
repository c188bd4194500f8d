/*
 * Serves the HTTP user-management endpoints: list, fetch, add, update, delete, unlock, bulk
 * import, and a lookup of logins also found in LDAP. Every endpoint except the user list requires
 * the ADMIN permission, and in that list only admins get the hash-bearing UserWithHash view. Each
 * mutating endpoint makes its change through the shared AuthManager inside a commitDir call with a
 * formatted message; add and update also notify authConfigChecker with the current settings. Bulk
 * import parses the body into configs, then restoreUsersList adds or updates each one and, on
 * reset, removes the rest, recording each outcome in a UserListImportResult.
 */
package com.dorsavia.psrv.http;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.common.Authentication;
import com.dorsavia.psrv.http.auth.AuthConfigChecker;
import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.psrv.http.auth.PsrvLdapAuthenticator;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.http.auth.PsrvUserUtils;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.Json;

import flak.Query;
import flak.Request;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.FlakSession;
import flak.login.FlakUser;
import flak.login.WithPermission;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NamingException;

public class UserHandler extends AbstractHandler {
  private static final Log log = Logging.get(UserHandler.class);

  /**
   * All endpoints share this manager, and the constructor builds authConfigChecker from it.
   */
  private final AuthManager auth = env.getAuthManager();

  private final AuthConfigChecker authConfigChecker;

  public UserHandler(ProcessServer srv) {
    super(srv);
    authConfigChecker = new AuthConfigChecker(auth, srv.notif);
  }

  @Override
  protected PropertyCodec getPropertyCodec() {
    return PropertyCodec.LEGACY_CODEC;
  }

  @Route("/api/env/ldap")
  @JSON
  @WithPermission("ADMIN")
  public String[] getUsersWithLDAPAccess() {
    Config config = env.getSettingsConfig();
    // When LDAP authentication is off in the settings, an empty array is returned and no directory
    // query is made.
    if (!S.EnvSettings.AUTHENTICATION_LDAP_ENABLED.getBool(config)) {
      return new String[0];
    }
    try {
      Stream<PsrvUser> psrvUserStream = env.getAuthManager().getUsers().stream();

      // Only non-admin users whose authentication is not NATIVE are candidates; their logins go to
      // filterExistingLDAPUsers, and a NamingException is rethrown unchecked.
      Stream<String> ldapLogins = psrvUserStream
        .filter(psrvUser -> !PsrvUserUtils.isAdmin(psrvUser))
        .filter(psrvUser -> psrvUser.getAuthentication() != Authentication.NATIVE)
        .map(PsrvUser::getLogin);

      return new PsrvLdapAuthenticator(config).filterExistingLDAPUsers(ldapLogins);
    } catch (NamingException e) {
      throw new RuntimeException("Cannot filter the PSRV logins from the LDAP content", e);
    }
  }

  @Post
  @JSON
  @Route("/api/env/user")
  @WithPermission("ADMIN")
  public PsrvUser addUser() throws Exception {
    // Unknown entries in the posted JSON are warned about and ignored, not rejected.
    Config config = readPostConfig(S.User._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_IGNORE);
    PsrvUser user = auth.addUser(config);
    authConfigChecker.onUsersUpdated(env.getSettingsConfig());
    // The created user is returned from inside commitDir on that user's directory, with the
    // message "Add user <login>".
    return env.gt().commitDir(user.getDir(), () -> user, "Add user %s", user.getLogin());
  }

  @Delete
  @Route("/api/env/user/:userId")
  @WithPermission("ADMIN")
  public void deleteUser(String login) {
    FlakSession session = srv.web.getCurrentSession(getRequest());

    // The caller's session user id is compared with the path login, so an admin cannot delete
    // their own account.
    if (session.getUser().getId().equals(login)) {
      throw new IllegalArgumentException("User cannot delete itself");
    }

    // Removal is committed on the whole auth directory rather than on a single user directory.
    env.gt().commitDir(auth.getDir(), () -> {
      auth.removeUser(login);
      return null;
    }, "Remove user %s", login);
  }

  @Post
  @JSON
  @Route("/api/env/user/:userId")
  @WithPermission("ADMIN")
  public PsrvUser updateUser(Request r, String id) throws Exception {
    Config cfg = readPostConfig(S.User._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_IGNORE, true);
    PsrvUser user = auth.updateUser(id, cfg, true);

   FlakSession session = srv.web.getCurrentSession(r);

    //invalidate sessions if a temporary password was set or the user is locked
    if (S.User.TMP_PASSWORD.isSet(cfg) || user.isLocked()) {
      srv.invalidateSessions(user, session);
    }

    authConfigChecker.onUsersUpdated(env.getSettingsConfig());
    // The user's hints are recomputed inside the same commitDir that records the update.
    return env.gt().commitDir(user.getDir(), () -> {
      srv.getHints().getUserHints(id).computeHints();
      return user;
    }, "Update user %s", id);
  }

  @Route("/api/env/user/:userId")
  @JSON
  @WithPermission("ADMIN")
  public PsrvUser getUser(String login) {
    // The route is admin-only, so the wrapped view exposes the hash, salt and password history.
    return new UserWithHash(auth.getUser(login));
  }

  @Route("/api/env/user")
  @JSON
  public Object getUsers(Request r, Query q) {
    FlakUser user = srv.web.getCurrentSession(r).getUser();
    // The format defaults to "map" when the query omits it.
    String format = q.get("format", "map");

    Collection<PsrvUser> users = auth.getUsers();

    Stream<PsrvUser> stream = user.hasPermission("ADMIN")
                                ? users.stream().map(UserWithHash::new)
                                : users.stream();
    if (format.equals("map")) {
      // The map is keyed by login in the order getUsers yields users; on a duplicate login the
      // first user is kept.
      return stream.collect(Collectors.toMap(PsrvUser::getLogin,
                                             u -> u,
                                             (u, v) -> u,
                                             LinkedHashMap::new));
    } else if (format.equals("list")) {
      return stream.collect(Collectors.toList());
    } else {
      // Any format other than "map" or "list" is refused.
      throw new IllegalArgumentException("Invalid format: " + format);
    }
  }

  @Route("/api/env/user/:userId/unlock")
  @WithPermission("ADMIN")
  public void unlockUser(String userId) {
    PsrvUser user = auth.getUser(userId);
    env.gt().commitDir(user.getDir(), () -> {
      auth.unlock(user);
    }, "Unlock user %s", userId);
  }

  @JSON
  @Post
  @Route("/api/env/setUsers")
  @WithPermission("ADMIN")
  public UserListImportResult setUsers(Request r) throws Exception {
    // The whole body is read before parsing; it may hold a single user object or an array of them.
    byte[] data = Files.readFully(r.getInputStream());
    List<Config> parsedUsers = parseJsonUsers(data);

    boolean reset = getBooleanArg("reset");

    // The whole import runs in one commitDir over the auth directory, with a message chosen by the
    // reset flag.
    return env.gt().commitDir(
      auth.getDir(),
      () -> restoreUsersList(parsedUsers, reset),
      reset ? "Reset users list" : "Update users list"
    );
  }

  private UserListImportResult restoreUsersList(List<Config> parsedUsers, boolean reset) {
    Map<String, PsrvUser> existing = auth.getUsers().stream().collect(Collectors.toMap(PsrvUser::getLogin, u -> u));

    // Every existing login starts out counted as unchanged.
    UserListImportResult result = new UserListImportResult(existing.keySet());

    for (Config user : parsedUsers) {
      user.setSchema(S.User._SCHEMA);
      String login = user.getString("login");
      // Removing the login both tests whether it exists and leaves, after the loop, only logins
      // absent from the input. Example: existing {a,b,c} and input {b,d} add d, update b and leave
      // {a,c} to be removed on reset.
      boolean exists = existing.remove(login) != null;
      try {
        // A failure on one user is logged and recorded, and the loop carries on with the next.
        if (!exists) {
          auth.addUser(user);
          result.add(login);
        } else {
          // The third argument is true only when not resetting.
          auth.updateUser(login, user, !reset);
          result.update(login);
        }
      } catch (Exception e) {
        log.error(e);
        result.failed(login);
      }
    }

    if (reset) {
      // The caller's own account is never removed, so it stays counted as unchanged.
      String self = srv.web.getCurrentSession(getRequest()).getUser().getId();
      for (String removedUser : existing.keySet()) {
        if (removedUser.equals(self)) {
          continue;
        }
        try {
          auth.removeUser(removedUser);
          result.remove(removedUser);
        } catch (Exception e) {
          log.error(e);
          result.failed(removedUser);
        }
      }
    }

    return result;
  }

  public List<Config> parseJsonUsers(byte[] data) throws IOException {
    int i = 0;
    // Leading whitespace bytes are skipped, and the first other byte picks the shape. For example,
    // `  {"login":…}` stops at i=2, on '{'.
    while (i < data.length && Character.isWhitespace((char) data[i])) {
      i++;
    }
    // An empty or all-whitespace body maps to 0 and falls through to "Invalid data".
    switch (i < data.length ? data[i] : 0) {
      case '[':
        TypeReference<List<Config>> ref = new TypeReference<List<Config>>() {
        };
        return Json.MAP.readValue(data, ref);
      case '{':
        Config cfg = Json.MAP.readValue(data, Config.class);
        // A single object is wrapped in a one-element list, so callers always get a list.
        return Collections.singletonList(cfg);
    }
    throw new IllegalArgumentException("Invalid data");
  }
}
