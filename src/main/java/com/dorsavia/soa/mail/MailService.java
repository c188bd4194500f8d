package com.dorsavia.soa.mail;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.Service;

/**
 * Service that allows to send mails through an SMTP server.
 */

public interface MailService extends Service<MailService>{

    /**
     * Allows to send a mail.
     * @param query Query containing all the necessary information that will be used to send the mail.
     * @return A promise that will indicate the result of the operation. If it is successful, the promise will
     * resolve on a SendMailResults object that will have status OK otherwise it will have status FAILURE.
     */
    Promise<SendMailResults> sendMail(SendMailQuery query);

    /**
     * Interface containing META info about the implementation
     */
    interface Meta {
        /**
         * Key used in the META info of an implementation. Its value equals its name.
         */
        String HAS_MAIL_SERVICE = "HAS_MAIL_SERVICE";
    }
}
