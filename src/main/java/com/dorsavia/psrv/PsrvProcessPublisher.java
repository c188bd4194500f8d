/*
 * Converts process list events into resource finder entries. isEnabled drops disabled processes
 * when an environment exists, and publish maps each remaining process to one ResourceInfo. It
 * carries the process type, name and port, plus the resolved host except for plugin processes.
 * Template processes produce no resource.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.impl.ResourceInfoImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Publishes psrv processes in resource finder.
 */
public class PsrvProcessPublisher extends AbstractEventConverter
{
   private final ResourceFinder finder;
   private final Environment env;
   private final ProcessServer srv;

   public PsrvProcessPublisher( ResourceFinder finder, ProcessServer srv )
   {
      this.finder = finder;
      this.env = ( srv == null ) ? null : srv.getEnvironment();
      this.srv = srv;
   }

   @Override
   protected boolean isEnabled( Object el )
   {
      // Without a server every process counts as enabled.
      return ( env == null ) || env.isProcessEnabled( ( com.dorsavia.psrv.repo.Process ) el );
   }

   @Override
   protected void publish( ListEvent.Type type, Object item )
   {
      ResourceInfo info = toProcessResource( ( com.dorsavia.psrv.repo.Process ) item );

      if( info != null )
      {
         finder.publish( type, Collections.singleton( info ) );
      }
   }

   private ResourceInfo toProcessResource( com.dorsavia.psrv.repo.Process process )
   {
      // Returning null makes publish send nothing, so template processes never appear in the
      // finder.
      if( process.getType().isTemplate() )
      {
         return null;
      }

      Map<String,String> meta = new HashMap<>();
      meta.put( "processType", String.valueOf( process.getType() ) );
      meta.put( "name", process.getName() );

      if( !process.getType().isPlugin() )
      { // not for plugin processes
         // The host id is replaced by the alias resolved through the server's host cache when a
         // server is present.
         meta.put( "hostId", resolveHost( process.getHostId() ) );
      }

      meta.put( "port", String.valueOf( process.getPort() ) );

      // Group ProcessServer and type Process, keyed by process id; this is the group
      // PsrvSoaBridge.reset clears.
      return new ResourceInfoImpl( "ProcessServer", null, "Process", process.getId(), meta );
   }

   private String resolveHost( String hostId )
   {
      if( srv != null && hostId != null )
      {
         return srv.envCache.getHosts().resolveAlias( hostId );
      }

      return hostId;
   }

}
