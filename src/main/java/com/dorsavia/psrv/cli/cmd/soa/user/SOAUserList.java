/*
 * Lists SOA users by reusing the shared user-listing command against the /api/soa/user endpoint.
 */
package com.dorsavia.psrv.cli.cmd.soa.user;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.user.AbstractListUsers;

@ServerSafe
public class SOAUserList extends AbstractListUsers {

  public SOAUserList() {
    super("/api/soa/user");

    setHelp("List SOA users");
  }

}
