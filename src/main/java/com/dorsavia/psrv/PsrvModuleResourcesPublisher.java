package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.api.VersionedModule0;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Publishes versioned module resources in resource finder (once, even
 * if the module is instantiated more than once).
 */
public class PsrvModuleResourcesPublisher extends AbstractEventConverter
{
   private final ResourceFinder finder;
   private final Environment env;

   /**
    * Count of instances per module dependency; a Hashtable so concurrent events update it under
    * its lock.
    */
   private final Map<String, AtomicInteger> refCounts = new Hashtable<>();

   public PsrvModuleResourcesPublisher( ResourceFinder finder, ProcessServer srv )
   {
      this.finder = finder;
      this.env = srv.getEnvironment();
   }

   @Override
   protected boolean isEnabled( Object el )
   {
      ModuleInstance0 instance = ( ModuleInstance0 ) el;

      Process ps = env.getProcess( instance.getContainerId() );

      return env.isProcessEnabled( ps );
   }

   @Override
   protected void publish( ListEvent.Type type, Object item )
   {
      ModuleInstance0 instance = ( ModuleInstance0 ) item;

      VersionedModule0 mod = instance.getVersionedModule();

      Collection<ResourceInfo> resources = mod.getResources();

      // Modules without resources are neither published nor counted.
      if( resources.isEmpty() )
         return;

      // All instances of the same module dependency share one counter.
      String key = mod.asDependency().toShortHandString();

      AtomicInteger refCount = refCounts.computeIfAbsent( key, k -> new AtomicInteger() );

      if( type == ListEvent.Type.DELETE )
      {
         // Resources are withdrawn only when the last counted instance is deleted.
         if( refCount.decrementAndGet() == 0 )
         {
            finder.publish( type, resources );
         }
      }
      else
      {
         // on insert or modify
         boolean first = type == ListEvent.Type.UPDATE ? refCount.compareAndSet( 0, 1 )
                                                       : refCount.getAndIncrement() == 0;
         if( first )
         {
            // Only the first reference publishes; later inserts just increase the count, and a
            // modify is counted only when nothing is counted yet.
            finder.publish( type, resources );
         }
      }
   }
}
