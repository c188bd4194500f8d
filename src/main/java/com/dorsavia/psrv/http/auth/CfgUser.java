/*
 * Adapts a user config node to the PsrvUser and FlakUser interfaces, with each getter reading its
 * key from the held config, so later edits to that config show through. Permission checks let
 * super users pass everything, and the static helper builds the user's previous-password history
 * in time order.
 */
package com.dorsavia.psrv.http.auth;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.common.Authentication;
import com.dorsavia.psrv.repo.impl.OnSaveTool;
import com.dorsavia.psrv.repo.impl.S;

import flak.login.FlakUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Cfg based user
 */
public abstract class CfgUser extends OnSaveTool<CfgUser> implements FlakUser, PsrvUser, S.User {

    protected Config cfg;

    public CfgUser(Config cfg) {
        this.cfg = cfg;
    }

    /**
     * Child previous-password nodes are sorted by timestamp ascending, then duplicates are dropped
     * by Config equality, and each survivor is wrapped; timestamps 30, 10, 20 come back as 10, 20,
     * 30.
     */
    public static ArrayList<PreviousPassword> getPreviousPasswords(PsrvUser user) {
        return user.asConfig().getNodes(S.User.previousPassword._SCHEMA.getName())
                .stream()
                .sorted(Comparator.comparing(S.User.previousPassword.TIMESTAMP::getLng))
                .distinct()
                .map(CfgPreviousPassword::new)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public String getId() {
        return LOGIN.get(cfg);
    }

    @Override
    public String getLogin() {
        return LOGIN.get(cfg);
    }

    @Override
    public String getTmpPassword() {
        return TMP_PASSWORD.get(cfg);
    }

    @Override
    public String getFirstName() {
        return FIRST_NAME.get(cfg);
    }

    @Override
    public String getLastName() {
        return LAST_NAME.get(cfg);
    }

    @Override
    public String getEmail() {
        return EMAIL.get(cfg);
    }

    @Override
    public boolean isLocked() {
        return S.User.LOCKED.get(asConfig());
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    /**
     * A super user passes for any permission string, even one absent from the list.
     */
    @Override
    public boolean hasPermission(String permission) {
        return isSuperUser() || PERMISSIONS.getList(cfg).contains(permission);
    }

    @Override
    public boolean isSuperUser() {
        return SUPER_USER.get(cfg);
    }

    /**
     * Only listed permissions appear, each mapped to true; super-user status is not reflected, so
     * callers must treat a missing key as not granted.
     */
    @Override
    public Map<String, Boolean> getPermissionMap() {
        HashMap<String, Boolean> res = new HashMap<>();
        for (String perm : PERMISSIONS.getList(cfg)) {
            res.put(perm, true);
        }

        return res;
    }

    @Override
    public Collection<String> getPermissions() {
        return PERMISSIONS.getList(cfg);
    }

    @Override
    public Authentication getAuthentication() {
        return AUTHENTICATION.get(cfg);
    }

    @Override
    public String getAuthorizedProcessesRegex() {
        return AUTHORIZED_PROCESSES_REGEX.get(cfg);
    }
}
