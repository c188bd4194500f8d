/*
 * Exposes MailSender as a service that reports each send as an already-resolved promise: OK on
 * delivery, FAILURE with the exception text when JavaMail throws. The sender is created before
 * fireReady, so the service is never announced ready without one.
 */
package com.dorsavia.soa.mail;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.mail.impl.SendMailResultsImpl;
import com.dorsavia.soa.mail.srv.MailSVCFrontEnd;

import javax.mail.MessagingException;

/**
 * Generic Mail Service
 */
public class MailServiceImpl extends AbstractService<MailService> implements MailService {

    private static final Log log = Logging.get(MailServiceImpl.class);

    private final MailSender sender;

    public MailServiceImpl(SOAContext ctx, String name, MailParameters mailParameters) {
        super(ctx, MailService.class, name);
        this.sender = new MailSender(mailParameters);
        fireReady();
    }

    @Override
    public void addFrontEnds() {
        addFrontend(new MailSVCFrontEnd(this));
    }

    @Override
    public Promise<SendMailResults> sendMail(SendMailQuery query) {
        // The send blocks the calling thread; IllegalStateException from missing host, port or
        // recipients is not caught here and propagates instead of becoming a FAILURE result.
        try {
            // synchronous send operation
            sender.sendMail(query);
            return Promise.resolvedPromise(new SendMailResultsImpl(SendMailResults.Status.OK, "The mail was successfully sent"));
        } catch (MessagingException ex) {
            // report the reason of the error
            log.error("An exception happened while trying to send a mail", ex);
            return Promise.resolvedPromise(new SendMailResultsImpl(SendMailResults.Status.FAILURE, "An error happened while trying to send the mail : " + ex.getMessage()));
        }
    }

    /**
     * Changes the parameters of the shared sender in place, affecting all later sends.
     */
    public void withMailParameters(MailParameters params) {
        this.sender.withMailParameters(params);
    }
}
