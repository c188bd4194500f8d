package com.dorsavia.soa.mail.srv;

import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.soa.impl.proto.ibus.IbusSessionContext;

/**
 * a session context for mail service.
 * It can be used to hold session data for each client.
 */

public class MailSVCClientSession extends IbusSessionContext {

    public MailSVCClientSession(LocalClient bus, int clientProcessId, int localServiceId) {
        // Adds nothing beyond the base context; per-client fields would go here.
        super(bus, clientProcessId, localServiceId);
    }

}
