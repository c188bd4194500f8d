/*
 * Connection data for the mail client; at construction it looks up, once, the server id of the
 * sendMail request by name through the factory.
 */
package com.dorsavia.soa.mail.impl.ibus.clt;

import com.dorsavia.soa.impl.ibus.util.AbstractConnectionData;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;
import com.dorsavia.soa.mail.impl.ibus.MailSVCConst;

public class MailSVCCnxData
        extends AbstractConnectionData {

    public final int sendMailId;

    public MailSVCCnxData(AbstractIbusServiceFactory factory) {
        super(factory);
        this.sendMailId = factory.getServerId(MailSVCConst.REQ_SENDMAIL);
    }
}
