/*
 * Pairs an access token with the user it grants, held until checkToken reads it.
 */
package com.dorsavia.soa.impl.proto;

import com.dorsavia.soa.User;

public class ServiceTokenInfo
{
    final long token;
    final User user;

    public ServiceTokenInfo(long pToken, User pUser)
    {
        token = pToken;
        user = pUser;
    }
}
