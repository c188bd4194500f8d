/*
 * Factory for the three subscribers that feed the resource finder from environment events, plus a
 * one-off registration of the server itself. Each get method returns a new subscriber on every
 * call.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.impl.ResourceInfoImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PsrvResourcePublisher
{
   public static Subscriber<ListEvent<Object>> getProcessPublisher( ResourceFinder finder, ProcessServer srv )
   {
      return new PsrvProcessPublisher( finder, srv );
   }

   public static Subscriber<ListEvent<Object>> getInstancePublisher( ResourceFinder finder, ProcessServer srv )
   {
      return new PsrvInstancePublisher( finder, srv );
   }

   public static Subscriber<ListEvent<Object>> getInstanceResourcesPublisher( ResourceFinder finder, ProcessServer srv )
   {
      return new PsrvModuleResourcesPublisher( finder, srv );
   }

   public static void registerProcessServer( ResourceFinder finder, CSOptions opt )
   {
      Map<String,String> meta = new HashMap<>();
      meta.put( "repositoryUrl", opt.getRepositoryUrl() );

      // A single resource whose type and id are both ProcessServer, carrying only the repository
      // URL.
      ResourceInfo info = new ResourceInfoImpl( "ProcessServer", null, "ProcessServer", "ProcessServer", meta );

      finder.publish( ListEvent.Type.INSERT, Collections.singletonList( info ) );
   }
}
