/*
 * Carries a token issued for one process, together with host information, an expiry instant in
 * milliseconds and a login, read from JSON with unknown properties ignored. checkValidity compares
 * a presented process id and token against it and then checks the expiry.
 */
package com.dorsavia.soa.impl.ibus;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.util.TimeProvider;

import java.security.AccessControlException;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthToken {

    private static final Log log = Logging.get(AuthToken.class);

    private final String processId;
    private final String token;
    private final HostInfo hostInfo;
    private final long expiry;
    private final String login;

    @JsonCreator
    public AuthToken(@JsonProperty("processId") String processId,
                     @JsonProperty("token") String token,
                     @JsonProperty("hostInfo") HostInfo hostInfo,
                     @JsonProperty("expiry") long expiry,
                     @JsonProperty("login") String login) {
        this.processId = processId;
        this.token = token;
        this.hostInfo = hostInfo;
        this.expiry = expiry;
        this.login = login;
    }

    /**
     * Either returns true or throws AccessControlException; it never returns false. Both identity
     * mismatches give the same message, and an expiry of 0 means the token never expires. Example:
     * expiry 1000 checked at time 1500 logs 500ms and throws Token expired.
     */
    public boolean checkValidity(String processId, String token, TimeProvider time) {
        if (!Objects.equals(this.processId, processId)) {
            throw new AccessControlException("Invalid token");
        }
        if (!Objects.equals(this.token, token)) {
            throw new AccessControlException("Invalid token");
        }
        if (expiry != 0 && time.currentTimeMillis() > expiry) {
            log.warn("Token expired for %dms", time.currentTimeMillis() - expiry);
            throw new AccessControlException("Token expired");
        }
        return true;
    }

    public String getProcessId() {
        return processId;
    }

    public String getToken() {
        return token;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public long getExpiry() {
        return expiry;
    }

    public String getLogin() {
        return login;
    }

}
