package com.dorsavia.soa;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reponse to a reset password request received by the authenticator
 *
 */
public class ResetPasswordResponse {

    /**
     * the user's email to which reset instructions were sent
     */
    private String email;

    /**
     * Constructor
     *
     * @param email
     */
    @JsonCreator
    public ResetPasswordResponse(@JsonProperty("email") String email) {
        // There is no setter; Jackson fills email only through this constructor, from the "email"
        // JSON property.
        this.email = email;
    }


    public String getEmail() {
        return email;
    }

}
