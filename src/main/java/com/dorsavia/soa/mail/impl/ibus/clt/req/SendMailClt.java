/*
 * Client side of the send-mail request, wiring the mail JSON mapper and the SendMailResults type
 * into the generic JSON promise client.
 */
package com.dorsavia.soa.mail.impl.ibus.clt.req;

import com.dorsavia.soa.impl.ibus.util.JsonClientPromise;
import com.dorsavia.soa.mail.SendMailQuery;
import com.dorsavia.soa.mail.SendMailResults;
import com.dorsavia.soa.mail.impl.ibus.MailSVCJsonHelper;
import com.dorsavia.soa.mail.impl.ibus.clt.MailSVCClient;
import com.dorsavia.soa.mail.impl.ibus.clt.MailSVCCnxData;

/**
 * a client object for request-style send mail
 */
@SuppressWarnings("ALL")

public class SendMailClt extends JsonClientPromise<MailSVCCnxData, SendMailQuery, SendMailResults> {

    public SendMailClt(MailSVCClient clt) {
        super(clt, SendMailResults.class, MailSVCJsonHelper.getMapper());
    }

    @Override
    protected int getPeerId(MailSVCCnxData cnx) {
        // The peer id is read from the sendMailId field of the connection data.
        return cnx.sendMailId;
    }
}
