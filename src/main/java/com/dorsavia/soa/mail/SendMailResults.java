package com.dorsavia.soa.mail;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.soa.mail.impl.SendMailResultsImpl;

/**
 * Jackson builds SendMailResultsImpl whenever this interface is read from JSON.
 */
@JsonDeserialize(as = SendMailResultsImpl.class)
public interface SendMailResults {
    /**
     * Status of the operation. Information received about whether the sending process failed or succeeded.
     */
    enum Status {
        OK,
        /**
         * MailServiceImpl appends the MessagingException text to the FAILURE message.
         */
        FAILURE
    }

    /**
     * @return One of the sending process related statuses.
     */
    Status getStatus();

    /**
     * If status is FAILURE, then an explanatory message is given to reveal possible reasons for failure.
     * @return Text of the related error message.
     */
    String getMessage();
}
