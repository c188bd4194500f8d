/*
 * Holds the permission name strings and checks whether a user may access a process by matching the
 * process id against that user's authorized-process regex.
 */
package com.dorsavia.psrv;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.http.auth.PsrvUser;

import flak.login.FlakUser;

public interface PsrvPerms
{
   Log __log = Logging.get( PsrvPerms.class );

   String START_STOP = "START_STOP";
   String MONITOR = "MONITOR";

   String ADMIN = "ADMIN";
   String INSTALL = "INSTALL";
   String UPLOAD_EXTENSION = "UPLOAD_EXTENSION";
   String DELETE_EXTENSION = "DELETE_EXTENSION";
   String CONFIG_PSRV = "CONFIG_PSRV";

   String CONFIGURE = "CONFIGURE";
   String WORKSPACE = "WORKSPACE";
   String CUSTOMERS = "CUSTOMERS";
   String REPOSITORY = "REPOSITORY";

   String SOA_VIEW = "SOA_VIEW";
   String SOA_RESETPWD = "SOA_RESET_PWD";
   String SOA_ADMIN = "SOA_ADMIN";

   static boolean checkProcessAccess( FlakUser user, String processId )
   {
      if( user == null )
      {
         __log.warn( "Null user while checking access to process " + processId );
         return false;
      }

      PsrvUser u = ( PsrvUser ) user;

      String processRegex = u.getAuthorizedProcessesRegex();

      try
      {
         // A null regex or .* allows every process; otherwise the whole id must match, so srv-.*
         // allows srv-1 but not xsrv-1. An invalid pattern throws, gets logged, and access is
         // denied.
         return ( processRegex == null ) || processRegex.equals( ".*" ) || processId.matches( processRegex );
      }
      catch( Exception e )
      {
         __log.error( e, "Error while checking access. User=%s Regex=%s Process=%s", user, processRegex, processId );
         return false;
      }
   }
}
