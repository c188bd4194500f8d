/*
 * Server-scope warning with the fixed id "old-jdk", storing the given major JDK version.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class OldJDKHint extends Hint {


    public static final String ID = "old-jdk";

    public OldJDKHint (int major) {
        super(Type.OLD_JDK, Scope.SERVER, ID, Severity.WARNING);

        put("major", major);
    }


}
