/*
 * Client-side mail service that forwards each sendMail call over the ibus connection. The factory
 * calls connect, which stores the connection data and then fires ready; until then getConnection
 * returns null.
 */
package com.dorsavia.soa.mail.impl.ibus.clt;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;
import com.dorsavia.soa.mail.MailService;
import com.dorsavia.soa.mail.SendMailQuery;
import com.dorsavia.soa.mail.SendMailResults;
import com.dorsavia.soa.mail.impl.ibus.clt.req.SendMailClt;

public class MailSVCClient
        extends AbstractService<MailService>
        implements IbusClientService<MailService>, MailService {

    private MailSVCCnxData cnxData;

    public MailSVCClient(SOAContext ctx, String name) {
        super(ctx, MailService.class, name);
    }

    @Override
    public void connect(AbstractIbusServiceFactory factory) {
        this.cnxData = new MailSVCCnxData(factory);
        fireReady();
    }

    @Override
    public MailSVCCnxData getConnection() {
        return cnxData;
    }

    @Override
    public Promise<SendMailResults> sendMail(SendMailQuery query) {
        // A new SendMailClt request object is built for every call, and its exec promise is
        // returned as is.
        return new SendMailClt(this).exec(query);
    }
}
