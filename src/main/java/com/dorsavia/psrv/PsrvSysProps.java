/*
 * Reads the server's settings from system properties, either as constants fixed at load or through
 * methods that read the property on each call.
 */
package com.dorsavia.psrv;

import com.dorsavia.util.PropertyInfo;

import java.util.Optional;

public interface PsrvSysProps
{
   /**
    * Falls back to the artifactory.example default when neither psrv.artifactoryHost nor
    * artifactoryHost is set.
    */
   PropertyInfo ARTIFACTORY_HOST = PropertyInfo.PIB.str( "psrv.artifactoryHost" ).alias( "artifactoryHost" ).def( "artifactory.example" );

   PropertyInfo HINT_DELAY = PropertyInfo.PIB.duration( "psrv.hintDelay" ).def( "3s" );

   /**
    * These booleans are read once when the interface is initialized, so later changes to the
    * property are not seen, unlike the static methods.
    */
   boolean NO_SYNC_JARS = Boolean.getBoolean( "psrv.noSyncJars" );

   boolean NO_REBOOT = Boolean.getBoolean( "psrv.noBackupReboot" );

   boolean IGNORE_CUSTOMERS = Boolean.getBoolean( "psrv.ignoreCustomers" );

   static boolean allowLocalArtifacts()
   {
      return Boolean.getBoolean( "psrv.allowLocalArtifacts" );
   }

   static String getGradleHome()
   {
      return System.getProperty( "psrv.gradleHome" );
   }

   static boolean allowCustomGradleJavaRuntime()
   {
      return Boolean.getBoolean( "psrv.allowCustomGradleJavaRuntime" );
   }

   static String getGradleRoot()
   {
      return System.getProperty( "psrv.gradleResolverRoot" );
   }

   static String getArtifactoryHost()
   {
      return ARTIFACTORY_HOST.getString();
   }

   static String getNetworkInterface()
   {
      return System.getProperty( "psrv.preferNetInterface" );
   }

   static boolean isDevMode()
   {
      // Only true, in any case, enables dev mode; a missing property counts as false.
      return System.getProperty( "psrv.devMode", "false" ).equalsIgnoreCase( "true" );
   }

   static String getGradleVersion()
   {
      return System.getProperty( "psrv.gradleVersion" );
   }

   static Boolean isIgnoreCustomers()
   {
      // Unlike IGNORE_CUSTOMERS, this returns null when the property is unset, so callers can tell
      // unset apart from false.
      return Optional.ofNullable( System.getProperty( "psrv.ignoreCustomers" ) ).map( Boolean::parseBoolean ).orElse( null );
   }

   static long getHintDelay()
   {
      return HINT_DELAY.getDuration();
   }
}
