/*
 * Reuses the shared set-users-from-JSON command, pointed at the /api/soa/setUsers endpoint for SOA
 * users.
 */
package com.dorsavia.psrv.cli.cmd.soa.user;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.user.AbstractUserSetJSON;

@ServerSafe
public class SOAUserSetJSON extends AbstractUserSetJSON {

  public SOAUserSetJSON() {
    super("/api/soa/setUsers");
  }
}
