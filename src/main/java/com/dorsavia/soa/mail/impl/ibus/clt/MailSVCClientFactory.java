/*
 * Produces MailSVCClient instances and declares the mail protocol version from MailSVCConst to the
 * ibus layer.
 */
package com.dorsavia.soa.mail.impl.ibus.clt;

import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;
import com.dorsavia.soa.mail.impl.ibus.MailSVCConst;

public class MailSVCClientFactory
        extends AbstractIbusServiceFactory {

    public MailSVCClientFactory() {
        super(MailSVCClient.class);
        setProtocolVersion(MailSVCConst.PROTOCOL_VERSION);
    }
}
