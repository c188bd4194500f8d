/*
 * Keeps one user's password hints current: a temporary-password hint while that flag is set,
 * otherwise a password-expiry hint once seven days or fewer remain.
 */
package com.dorsavia.psrv.hint.manager;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.hint.hints.PasswordExpiryHint;
import com.dorsavia.psrv.hint.hints.TemporaryPasswordHint;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.hint.tool.HintManager;
import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.repo.impl.S;

import java.util.concurrent.TimeUnit;

public class UserHinter implements HintManager{

    private final String login;
    private final AuthManager auth;

    public UserHinter(AuthManager auth, String login) {
        this.auth = auth;
        this.login = login;
    }

    @Override
    public void compute(HintListManager list) {
        PsrvUser user = auth.getUser(login);
        Config cfg = user.asConfig();

        TemporaryPasswordHint tmpPassHint = new TemporaryPasswordHint(this.login);
        if (S.User.TMP_PASSWORD.isSet(cfg)){
            list.addHint(tmpPassHint);
        }else {
            // Without a temporary password, any earlier temporary-password hint for this login is
            // removed by id.
            list.removeHint(tmpPassHint.getId());

            long msLeft = auth.getPasswordExpireIn(user);
            // -1 returns before touching the expiry hint, so an existing one stays in the list.
            if(msLeft == -1){
                return;
            }

            // Integer division rounds down to whole hours, e.g. 1h59m gives 1.
            long hLeft = msLeft / TimeUnit.HOURS.toMillis(1);

            PasswordExpiryHint passwordExpiry = new PasswordExpiryHint(this.login, hLeft);
            long sevenDays = TimeUnit.DAYS.toHours(7);

            // sevenDays is 168 hours; 168 left adds the hint, 169 removes it.
            if (hLeft <= sevenDays ){
                list.addHint(passwordExpiry);
            }else{
                list.removeHint(passwordExpiry.getId());
            }
        }
    }
}
