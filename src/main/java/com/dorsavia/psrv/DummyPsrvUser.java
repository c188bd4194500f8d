/*
 * Wraps a user around the given config only: it reports no directory and save does nothing, so it
 * is never persisted.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.http.auth.CfgUser;

import java.io.File;

public class DummyPsrvUser extends CfgUser
{
   public DummyPsrvUser (Config cfg)
   {
      super(cfg);
   }

   @Override
   public File getDir ()
   {
      return null;
   }

   @Override
   public void save ()
   {
   }
}
