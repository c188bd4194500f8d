/*
 * Read-only view of one audit record; Jackson builds an AuditEventImpl whenever this interface is
 * the target type.
 */
package com.dorsavia.psrv.audit;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = AuditEventImpl.class)
public interface AuditEvent {
    public long getTime();
    public String getUserId();
    public String getIP();
    public AuditAction getAction();

    public Object getData();
}
