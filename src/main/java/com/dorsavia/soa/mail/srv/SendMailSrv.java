package com.dorsavia.soa.mail.srv;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;
import com.dorsavia.soa.mail.MailService;
import com.dorsavia.soa.mail.SendMailQuery;
import com.dorsavia.soa.mail.SendMailResults;
import com.dorsavia.soa.mail.impl.ibus.MailSVCJsonHelper;

/**
 * service implementation for send mail, it overrides 'handle' to implement
 * the service functionality. It calls 'sendMail' on the service.
 */
@SuppressWarnings("ALL")

public class SendMailSrv extends JsonServerPromise<MailService, SendMailQuery, SendMailResults> {

    public SendMailSrv(MailSVCFrontEnd fe, MailService service) {
        // The operation name "sendMail" and the shared mapper must match what SendMailClt uses.
        super(fe, service, "sendMail", SendMailQuery.class, MailSVCJsonHelper.getMapper());
    }

    @Override
    protected Promise<SendMailResults> handle(SessionContext sessionContext, SendMailQuery query) {
        // The service's promise is returned as is, so results and failures pass straight through.
        return service.sendMail(query);
    }

}
