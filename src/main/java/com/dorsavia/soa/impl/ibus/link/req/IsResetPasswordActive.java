package com.dorsavia.soa.impl.ibus.link.req;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON body of the request asking whether password reset is active
 */
public class IsResetPasswordActive {

    public String msg;

    @JsonCreator
    public IsResetPasswordActive(@JsonProperty("msg") String msg) {
        this.msg = msg;
    }
}
