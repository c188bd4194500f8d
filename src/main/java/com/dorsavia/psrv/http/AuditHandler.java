/*
 * Returns audit events from the boot's audit manager, passing the raw date query parameter
 * straight through.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.audit.AuditEvent;

import flak.Query;
import flak.annotations.Route;
import flak.jackson.JSON;

import java.util.List;

public class AuditHandler {
    private final PsrvBoot boot;

    public AuditHandler(PsrvBoot boot) {
        this.boot = boot;
    }

    @Route("/api/audit/getEvents")
    @JSON
    public List<AuditEvent> getAuditEvents(Query q) {
        return boot.getAuditManager().getAuditEvents(q.get("date"));
    }
}
