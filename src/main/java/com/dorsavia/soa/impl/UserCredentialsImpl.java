/*
 * Holds a login together with its current and previous password exactly as passed in; nothing is
 * checked or changed after construction.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.soa.UserCredentials;

public class UserCredentialsImpl implements UserCredentials
{
    private String login;

    private String oldPassword;

    private String password;

    /**
     * Argument order is login, new password, then old password.
     */
    public UserCredentialsImpl(String login, String password, String oldPassword)
    {
        this.password = password;
        this.login = login;
        this.oldPassword = oldPassword;
    }

    public String getLogin()
    {
        return login;
    }

    public String getPassword()
    {
        return password;
    }

    public String getOldPassword()
    {
        return oldPassword;
    }
}
