/*
 * Exposes a MailService over the bus. The constructor ties it to the mail client factory and sets
 * protocol version 1. init creates the send-mail handler, and each client session is built as a
 * MailSVCClientSession.
 */
package com.dorsavia.soa.mail.srv;

import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.proto.ibus.IbusFrontEnd;
import com.dorsavia.soa.impl.proto.ibus.IbusGateway;
import com.dorsavia.soa.impl.proto.ibus.IbusSessionContext;
import com.dorsavia.soa.mail.MailService;
import com.dorsavia.soa.mail.impl.ibus.clt.MailSVCClientFactory;

/**
 * service frontend for mail service.
 */

public class MailSVCFrontEnd extends IbusFrontEnd<MailService> {

    public MailSVCFrontEnd(MailService service) {
        super(service, MailSVCClientFactory.class);
        setProtocolVersion(1);
    }

    @Override
    protected void init(SOAContext ctx, IbusGateway gw) {
        // register services
        new SendMailSrv(this, service);
    }


    @Override
    public IbusSessionContext createSessionContext(int clientProcessId, int localServiceId) {
        return new MailSVCClientSession(bus, clientProcessId, localServiceId);
    }

    @Override
    public MailSVCClientSession getSessionContext(int id) {
        // The cast relies on createSessionContext building every session as a
        // MailSVCClientSession.
        return (MailSVCClientSession) super.getSessionContext(id);
    }
}
