package com.dorsavia.soa.auth.user.hook;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.UserInfo;

/**
 * Handle user modification demand (such as login creation and group addition)
 * <p>
 * Throws whenever the {@link UserInfo} modification should be denied
 *
 */
public interface UserModificationHook {

    /**
     * Initialize the hook from the user authentication service
     */
    Promise<?> init(UserAuthService svc);

    /**
     * Validate / process user modification prior its effective modification
     *
     * @throws UserModificationException to abort user modification
     */
    void beforeModification(UserInfo newUser, User oldUser) throws UserModificationException;
}
