/*
 * Environment warning per host, with id "old-jdk-agent-" plus host id, holding the host id and the
 * boxed major version as passed.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class OldJDKAgentHint extends Hint {


    public static final String ID_PREFIX = "old-jdk-agent-";

    public OldJDKAgentHint (String hostId, Integer major) {
        super(Type.OLD_JDK_AGENT, Scope.ENVIRONMENT, ID_PREFIX + hostId, Severity.WARNING);

        put("hostId", hostId);
        put("major", major);
    }


}
