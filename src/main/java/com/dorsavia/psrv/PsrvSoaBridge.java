/*
 * Connects the process server to the SOA cluster in two ways. Once the resource finder is
 * available, it subscribes the publishers to environment events. On process status changes, it
 * starts or stops a PeriodicInitiator that keeps connecting to a process on an acceptor host until
 * the server link reports it connected. Status callbacks only arrive after launchEnvSoaBridge
 * subscribes them, and reset clears and republishes the finder's process and instance entries.
 */
package com.dorsavia.psrv;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.tcp.mplex.AcceptorService;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.cache.RichHost;
import com.dorsavia.psrv.repo.cache.RichProcess;
import com.dorsavia.soa.impl.PeriodicInitiator;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.impl.ResourceFinderImpl;
import com.dorsavia.util.Dispose;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Initiates connections within central soa cluster.
 */
public class PsrvSoaBridge
{
   private static final Log log = Logging.get( PsrvSoaBridge.class );

   /**
    * At most one initiator per process id; a new one replaces the previous one, which is disposed.
    */
   private final Map<String, PeriodicInitiator> initiators = new HashMap<>();

   private final ProcessServer srv;

   public PsrvSoaBridge( ProcessServer srv )
   {
      this.srv = srv;
   }

   void launchEnvSoaBridge()
   {
      srv.getAgentManager().subscribeProcessStatus( this::onProcessStatus );

      Environment env = srv.getEnvironment();

      // Only alive host events are forwarded, and each host in them is added to the context's host
      // info.
      env.events().subscribe( Host.class, e ->
      {
         if( e.isAlive() )
         {
            e.elements().forEach( o -> srv.getContext().addHostInfo( ( Host ) o, true ) );
         }
      } );

      // Each task runs on a new thread named PsrvSoaBridge.
      Executor executor = r -> new Thread( r, "PsrvSoaBridge" ).start();

      // The publisher subscriptions and the server registration wait until the finder resolves,
      // then run on the executor's thread.
      ResourceFinder.get( srv.getContext() ).thenAsync( finder ->
      {
         env.events().subscribe( ModuleInstance.class, PsrvResourcePublisher.getInstancePublisher( finder, srv ) );
         env.events().subscribe( ModuleInstance.class, PsrvResourcePublisher.getInstanceResourcesPublisher( finder, srv ) );
         env.events().subscribe( com.dorsavia.psrv.repo.Process.class, PsrvResourcePublisher.getProcessPublisher( finder, srv ) );
         PsrvResourcePublisher.registerProcessServer( finder, srv.opt );
      }, executor );
   }

   /**
    * Deletes the finder's Process and ModuleInstance groups, then fires snapshots so the
    * subscribed publishers insert the current state again. The cast requires the registered
    * service to be a ResourceFinderImpl.
    */
   public void reset()
   {
      // Push initial environment to SOA
      ResourceFinderImpl rf = (ResourceFinderImpl) srv.getContext().getService( ResourceFinder.class, null );
      // Delete existing resources in the ResourceFinder
      rf.deleteGroup( "ProcessServer", "Process" );
      rf.deleteGroup( "ProcessServer", "ModuleInstance" );
      // Push the current state to the ResourceFinder
      srv.getEnvironment().events().fireSnapshot( com.dorsavia.psrv.repo.Process.class );
      srv.getEnvironment().events().fireSnapshot( ModuleInstance.class );
      srv.getEnvironment().events().fireSnapshot( ProcessGroup.class );
      srv.getEnvironment().events().fireSnapshot( Host.class );
   }

   private void onProcessStatus( ProcessStatus ps )
   {
      // Status up starts initiation, any non-running status stops it, and other running statuses
      // leave the current initiator as it is.
      if( ps.status == EProcessStatus.up )
      {
         checkInitiate( ps );
      }
      else if( !ps.status.isRunning() )
      {
         stopInitiate( ps );
      }
   }

   private void checkInitiate( ProcessStatus ps )
   {
      // A standby failover node never initiates.
      if( srv.getFailoverManager().isStandbyFailover() )
      {
         if( log.isDebugEnabled() )
         {
            log.debug( "No initiate %s while in standby", ps.processId );
         }
         return;
      }

      // No initiator is needed when the process is already connected.
      if( srv.getContext().getServerLink().isProcessConnected( ps.processId ) )
      {
         if( log.isDebugEnabled() )
         {
            log.debug( "Already connected to %s, not initiating", ps.processId );
         }
         return;
      }

      RichHost host = srv.envCache.getHost( ps.hostId );

      // Only hosts marked as acceptors get an initiator; for other hosts nothing happens.
      if( host != null && host.isAcceptor() )
      {
         RichProcess rp = srv.envCache.getProcess( ps.processId );

         String listenService = AcceptorService.createListenService( "SOA-Server", srv.opt.getPrimaryAgentPort(), "soa-bus", "TEMP-TOKEN" );

         long connectPeriod = host.get().getConnectPeriod();

         PeriodicInitiator initiator = new PeriodicInitiator(
            srv.opt.getAppContext(),
            srv.getAcceptor(),
            connectPeriod,
            () ->
            {
               // Once the process is connected, the callback removes and disposes this initiator
               // and returns false to end retries; otherwise it returns true to try again.
               if( srv.getContext().getServerLink().isProcessConnected( ps.processId ) )
               {
                  stopInitiate( ps );
                  return false; // can stop
               }
               else
               {
                  return true; // retry
               }
            },
            ps.hostId,
            host.get().getAddressFromNetwork( srv.getContext().getCurrentNetwork() ),
            rp.getProcess().getPort(),
            listenService,
            "soa-bus" );

         PeriodicInitiator old = initiators.put( ps.processId, initiator );
         Dispose.dispose( old );

         log.info( "Starting periodic initiation to process " + ps.processId );

         // The first attempt comes after a third of the connect period, so a period of 30000 gives
         // 10000.
         initiator.startWithDelay( connectPeriod / 3 );
      }
   }

   private void stopInitiate( ProcessStatus ps )
   {
      // Removing before disposing means a second stop for the same process does nothing.
      PeriodicInitiator initiator = initiators.remove( ps.processId );

      if( initiator != null )
      {
         log.info( "Stopping periodic initiation to process " + ps.processId );
         Dispose.dispose( initiator );
      }
   }
}
