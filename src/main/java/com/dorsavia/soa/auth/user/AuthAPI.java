package com.dorsavia.soa.auth.user;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.API;
import com.dorsavia.soa.User;

/**
 * Checks login / password pairs against the UserAuthService
 */
public interface AuthAPI extends API<AuthAPI> {

    Promise<User> checkPassword(String login, String password);
}
