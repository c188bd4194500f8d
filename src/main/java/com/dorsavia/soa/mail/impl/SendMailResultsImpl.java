package com.dorsavia.soa.mail.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.soa.mail.SendMailResults;

public class SendMailResultsImpl implements SendMailResults {
    private final Status status;
    private final String message;

    @JsonCreator
    public SendMailResultsImpl(@JsonProperty("status") Status status, @JsonProperty("message") String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return status + ": " + message;
    }
}
