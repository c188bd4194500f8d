/*
 * Kinds of user, agent and process events recorded in the audit log.
 */
package com.dorsavia.psrv.audit;

public enum AuditAction {
    LOGIN,
    LOGOUT,
    LOGIN_FAILED,
    STOP_PROCESS,
    STOP_ALL,
    START_PROCESS,
    ACKNOWLEDGED_ALERTS,
    SWITCH_ENV,
    BUG_REPORT,
    START_GUI,
    AGENT_CONNECTED,
    AGENT_DISCONNECTED,
    MACRO_EXEC,
    MACRO_EXEC_DENY,
    DELETE_REMOTE_FILES,
    USER_LOCKED;
}
