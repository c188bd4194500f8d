/*
 * Describes a process-server user as seen by the login layer and by JSON. It adds profile fields,
 * lock and superuser flags, a per-user directory, persistence through save, permissions and the
 * authentication kind to the login user.
 */
package com.dorsavia.psrv.http.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.common.Authentication;
import com.dorsavia.psrv.repo.Copyable;

import flak.login.FlakUser;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public interface PsrvUser extends FlakUser, Copyable<PsrvUser> {

    @Override
    @JsonIgnore
    String getId();
    String getLogin();
    String getTmpPassword();
    String getFirstName();
    String getLastName();
    String getEmail();
    boolean isLocked();
    Config asConfig();
    @JsonIgnore
    File getDir();
    boolean isSuperUser();
    void save();

    @JsonIgnore Map<String, Boolean> getPermissionMap();
    @JsonIgnore Collection<String> getPermissions();
    /**
     * JSON shows permissions under "permissions" as one comma-joined string, while the map and
     * collection forms are hidden. For example, permissions READ and WRITE become "READ,WRITE", in
     * the iteration order of getPermissions.
     */
    @JsonProperty("permissions")
    default String getPermissionString() {
        return String.join(",", getPermissions());
    }

    Authentication getAuthentication();

    String getAuthorizedProcessesRegex();
}
