/*
 * Holds one mail request as a mutable value that Jackson can build. Recipients, subject and
 * message come through the constructor, while recipient type and content type arrive through
 * optional setters that keep the defaults To and TEXT when the JSON omits them. The charset is not
 * stored here; it comes from the interface default.
 */
package com.dorsavia.soa.mail.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.dorsavia.soa.mail.ContentType;
import com.dorsavia.soa.mail.RecipientType;
import com.dorsavia.soa.mail.SendMailQuery;

import java.util.Objects;

public class SendMailQueryImpl
        implements SendMailQuery {
    private String recipients;
    private String subject;
    private String message;
    private RecipientType recipientType = RecipientType.To;
    private ContentType contentType = ContentType.TEXT;

    @JsonCreator
    public SendMailQueryImpl(@JsonProperty("recipients") String recipients,
                             @JsonProperty("subject") String subject,
                             @JsonProperty("message") String message) {
        this.recipients = recipients;
        this.subject = subject;
        this.message = message;
    }

    @Override
    public String getRecipients() {
        return recipients;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public RecipientType getRecipientType() {
        return recipientType;
    }

    @JsonSetter("recipientType")
    public SendMailQueryImpl withRecipientType(RecipientType type){
        this.recipientType = type;
        return this;
    }

    @Override
    public ContentType getContentType() {
        return this.contentType;
    }

    @JsonSetter("contentType")
    public SendMailQueryImpl withContentType(ContentType type){
        this.contentType = type;
        return this;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !SendMailQuery.class.isAssignableFrom(o.getClass())) return false;
        SendMailQuery that = (SendMailQuery) o;
        return Objects.equals(this.recipients, that.getRecipients()) &&
                Objects.equals(subject, that.getSubject()) &&
                Objects.equals(message, that.getMessage()) &&
                this.recipientType == that.getRecipientType() &&
                this.contentType == that.getContentType();
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares.
        return Objects.hash(recipients, subject, message, recipientType, contentType);
    }

    @Override
    public String toString() {
        // Prints the content type both by name and by its getType string, and takes the charset
        // from getCharset.
        return "SendMailQueryImpl{" +
                "recipients='" + recipients + '\'' +
                ", subject='" + subject + '\'' +
                ", message='" + message + '\'' +
                ", recipientType=" + recipientType +
                ", contentType=" + contentType + "(" + contentType.getType() + ")" +
                ", charset=" + getCharset() +
                '}';
    }
}
