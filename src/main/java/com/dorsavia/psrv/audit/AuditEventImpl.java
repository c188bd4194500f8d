/*
 * Plain audit record behind AuditEvent, with public fields that are set directly and returned
 * unchanged by the getters.
 */
package com.dorsavia.psrv.audit;

public class AuditEventImpl implements AuditEvent {
    /**
     * Epoch milliseconds; FSAuditManager uses this value to pick the day file.
     */
    public long time;
    public Object data;
    public String userId;
    public String ip;
    public AuditAction action;

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getIP() {
        return ip;
    }

    @Override
    public AuditAction getAction() {
        return action;
    }

    @Override
    public Object getData() {
        return data;
    }
}
