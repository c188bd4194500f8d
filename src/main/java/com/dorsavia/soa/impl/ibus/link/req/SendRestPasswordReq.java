/*
 * Holds a login for Jackson: the annotated constructor takes it from the login property, and
 * setLogin replaces it.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class SendRestPasswordReq {
   
    public String login;

    @JsonCreator
    public SendRestPasswordReq(@JsonProperty("login") String login) {
        this.login = login;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
