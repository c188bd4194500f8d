package com.dorsavia.soa.auth.user.hook;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.API;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.rv.SupportsRendezvous;

import java.util.Collection;

/**
 * Let you register a list of {@link UserModificationHook}
 * <p>
 * Let's plug-ins implementation hook on logins creation or update
 *
 */
public interface UserModificationHookAPI extends API<UserModificationHookAPI>, SupportsRendezvous {

    /**
     * The API arrives through a promise from the context lookup, so callers must wait on it before
     * adding hooks.
     */
    static Promise<UserModificationHookAPI> get(SOAContext soa) {
        return soa.getAPI(UserModificationHookAPI.class);
    }

    void addHook(UserModificationHook hook);

    Collection<UserModificationHook> getHooks();
}
