/*
 * User-scope warning with one id per login; it stores only the hours left, and the login appears
 * only in the id.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class PasswordExpiryHint extends Hint {
    public PasswordExpiryHint (String login, long hoursLeft) {
        super(Type.PASSWORD_EXPIRY, Scope.USER, "password-expiry-" + login, Severity.WARNING);
        put("hoursLeft", hoursLeft);
    }
}
