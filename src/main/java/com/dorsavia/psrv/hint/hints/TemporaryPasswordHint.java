/*
 * Builds a user-scope suggestion keyed by a literal prefix plus the login, and stores no data
 * entries.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class TemporaryPasswordHint extends Hint {

    public TemporaryPasswordHint(String login) {
        super(Type.TEMPORARY_PASSWORD, Scope.USER, "temporary-password-" + login, Severity.SUGGESTION);
    }

}
