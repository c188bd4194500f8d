/*
 * Implements AuthManager over the REST API held by a RestApi: fetching a user, creating one by
 * login, updating, removing and changing a password through HTTP calls. getUser, removeUser and
 * updateUser all build their URL with userUrl, so they address the same user resource, while
 * addUser(String) posts to the collection URL instead. Users come back as RestUser objects that
 * wrap the returned Config together with the RestApi. The event hub is local and is built with a
 * factory that yields an empty set for any class.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.fmk2.util.evt.FireListEventsImpl;
import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.Maps;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class RestAuthManager implements AuthManager {
    /**
     * Source of the RestTool for every request; each call reads api.rest at the moment it runs.
     */
    private RestApi api;
    /**
     * Local event hub whose factory lambda returns an empty set for any class; events() hands out
     * this same instance each time.
     */
    private FireListEventsImpl events = new FireListEventsImpl(cls -> Collections.emptySet());

    public RestAuthManager(RestApi api) {
        this.api = api;
    }

    @Override
    public FireListEvents events() {
        return events;
    }

    @Override
    public PsrvUser validateUser(String login, String pass) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public PsrvUser validateUser(PsrvUser user, String pass) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public void ensureValidPassword(PsrvUser user, String pass) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public long getPasswordAge(PsrvUser user) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public long getPasswordExpireIn(PsrvUser user) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public boolean isUserLocked(PsrvUser user) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public void lock(PsrvUser user) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public void unlock(PsrvUser user) {
        throw new IllegalStateException("TODO");
    }

  @Override public void setPassword(String login, char[] password) {
    throw new IllegalStateException("TODO");
  }

  @Override
    public RestUser getUser(String login, boolean strict) {
        // The strict flag does not change the request, and the reply is parsed with the User
        // schema; for example, login u1 reads /api/env/user/u1.
        return new RestUser(api.rest.getConfig(userUrl(login), S.User._SCHEMA), api);
    }

    @Override
    public PsrvUser addUser(Config cfg) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public PsrvUser addOrUpdateUser(Config cfg) {
        throw new RuntimeException("TODO");
    }

    @Override
    public void addUser(PsrvUser user) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public RestUser addUser(String login) {
        // Only the login is sent, in a one-entry map keyed by S.User.LOGIN, and the server's reply
        // map becomes the user's Config.
        Map map = (Map) api.rest.post("/api/env/user", Maps.mapify(S.User.LOGIN, login));
        return new RestUser(Configs.fromMap(map), api);
    }

    private String userUrl(String login) {
        // Shared by getUser, removeUser and updateUser so that all three address the same path;
        // for example, login u1 gives /api/env/user/u1.
        return "/api/env/user/" + login; // FIXME move to Urls
    }

    @Override
    public void removeUser(String login, boolean checkAdmin) {
        // checkAdmin is not sent, and the checked exception from delete is passed to
        // ExceptUtils.throwAsUnchecked.
        try {
            api.rest.delete(userUrl(login));
        } catch (Exception e) {
            ExceptUtils.throwAsUnchecked(e);
        }
    }

    @Override
    public void updateUser(PsrvUser user) {
        // The whole user Config is posted to the user's own URL, found through getLogin.
        api.rest.post(userUrl(user.getLogin()), user.asConfig());
    }

    @Override
    public Collection<PsrvUser> getUsers() {
        return null;
    }

    @Override
    public File getDir() {
        throw new IllegalStateException("N/A");
    }

    @Override
    public PsrvUser updateUser(String id, Config cfg, boolean preventAuthPropLoss) {
        throw new IllegalStateException("TODO");
    }

    public void updatePassword(String oldPassword, String newPassword) {
        // The new password is sent twice, under NEW_PASSWORD and NEW_PASSWORD2, so both fields
        // carry the same value; no login is part of the request.
        api.rest.post("/api/settings/password", Configs.create(
                S.Password.OLD_PASSWORD, oldPassword
                , S.Password.NEW_PASSWORD, newPassword
                , S.Password.NEW_PASSWORD2, newPassword
        ));
    }
}
