package com.dorsavia.soa.mail;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.soa.mail.impl.SendMailQueryImpl;

/**
 * Jackson reads this interface as SendMailQueryImpl, using its creator and its chaining setters.
 */
@JsonDeserialize(as = SendMailQueryImpl.class)
public interface SendMailQuery {
    /**
     * @return Comma-separated list of string representing the mail recipients. Typically a mail address; the
     * kind of recipient is given by getRecipientType.
     */
    String getRecipients();

    /**
     * To define the subject of the mail to send.
     * @return String defining subject of the mail.
     */
    String getSubject();

    /**
     * @return String representing the body of the mail to send.
     */
    String getMessage();

    /**
     * The charset used to send the mail. Default is UTF-8
     * @return said charset as a String.
     */
    @JsonIgnore default String getCharset() {
        // Ignored by JSON, and SendMailQueryImpl does not override it, so deserialized queries
        // always use UTF-8.
        return "UTF-8";
    }

    /**
     * Tells the SMTP server whether it is a primary recipient (To), a carbon copy (Cc) or a blind carbon copy (Bcc).
     * Default is To.
     * @return The recipient type, among : To, Cc, Bcc.
     */
    default RecipientType getRecipientType() { return RecipientType.To; }

    /**
     * The content type header field specifies the nature of the data in the body of the message.
     * Default is TEXT.
     * @return The content type.
     */
    default ContentType getContentType() { return ContentType.TEXT; }
}
