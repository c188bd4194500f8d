/*
 * Builds an in-memory super user with the login admin on the DummyPsrvUser base.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.impl.S;

public class DummyAdminUser extends DummyPsrvUser
{
   public DummyAdminUser ()
   {
      super(Configs.create(S.User.LOGIN, "admin", S.User.SUPER_USER, true));
   }
}
