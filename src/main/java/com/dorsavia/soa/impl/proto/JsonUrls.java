/*
 * Holds request path and name constants; the first three start with a slash and the other three do
 * not.
 */
package com.dorsavia.soa.impl.proto;

public interface JsonUrls
{
    String PRE_REGISTER = "/preRegister";
    String GET_RUNS = "/getRuns";
    String ACTIVATE = "/activate";
    String INITIATE = "initiate";
    String REQ_IS_RESET_PASSWORD_ACTIVE = "checkSendResetPasswordActive";
    String REQ_SEND_RESET_PASSWORD = "SendResetPassword";
}
