/*
 * Holds the server's version string and an integer logical version that is compared against a
 * required minimum.
 */
package com.dorsavia.psrv;

import com.dorsavia.psrv.common.VersionUtil;

public class PsrvVersion
{
   private static final int CURRENT_LOGICAL_VERSION = 66400;

   private final int logicalVersion;

   public static final String PSRV_VERSION = VersionUtil.getAppVersion( "psrv", PsrvVersion.class );

   public PsrvVersion()
   {
      this.logicalVersion = CURRENT_LOGICAL_VERSION;
   }

   public static String getPsrvVersion()
   {
      return PSRV_VERSION;
   }

   public String getAppVersion()
   {
      return PSRV_VERSION;
   }

   public int getLogicalVersion()
   {
      return logicalVersion;
   }

   public boolean isOutdated( int requiredPsrvVersion )
   {
      // Outdated only when below the requirement: 66400 against a required 66500 is outdated,
      // against 66400 it is not.
      return this.logicalVersion < requiredPsrvVersion;
   }
}
