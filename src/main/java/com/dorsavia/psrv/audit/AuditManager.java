/*
 * Source of audit events, fetched one day at a time by a date string.
 */
package com.dorsavia.psrv.audit;

import java.util.List;

public interface AuditManager {
    List<AuditEvent> getAuditEvents(String date);
}
