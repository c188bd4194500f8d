/*
 * Wraps a Host and, when the host is an acceptor, owns a periodic initiator that uses the SOA
 * context's port multiplexer. The initiator is built with the host's address on the current
 * network, its acceptor port and an "agent-bus" listen service. It starts shortly after
 * construction unless an agent is already connected or this server is a standby failover. It stops
 * when the host reports connected and restarts after a disconnect. HostCache disposes the wrapper
 * whenever it replaces or drops it.
 */
package com.dorsavia.psrv.repo.cache;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.tcp.mplex.AcceptorService;
import com.dorsavia.netutils.tcp.mplex.PortMultiplexer;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.HostStatus;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.PeriodicInitiator;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.appctx.AppContext;

public class RichHost {

    private final static Log log = Logging.get( RichHost.class );
    private final Host host;
    /**
     * Both this and pm are null for hosts that are not acceptors, and isAcceptor relies on that.
     */
    private final PeriodicInitiator initiator;
    private final PortMultiplexer pm;

    public RichHost( ProcessServer srv, AppContext ctx, Host host ) {
        this.host = host;

        if( host.isAcceptor() ) {
            SOAContextImpl soa = (SOAContextImpl) ctx.getService( SOAContext.class );
            pm = soa.getPortMultiplexer();
            String listenService = AcceptorService.createListenService( "PSRV", host.getAcceptorPort(),
                                                                        "agent-bus", host.getConnectToken() );
            initiator = new PeriodicInitiator( ctx, pm, host.getConnectPeriod(),
                                               this::canInitiate, host.getId(),
                                               host.getAddressFromNetwork( soa.getCurrentNetwork() ),
                                               host.getAcceptorPort(), listenService, "agent-bus" );
            if( !srv.getAgentManager().isAgentConnected( host ) && !srv.getFailoverManager().isStandbyFailover() )
                initiator.startWithDelay( 200 );
        }
        else {
            initiator = null;
            pm = null;
        }
    }


    /**
     * Serves as the initiator's gate and declines while the multiplexer has no "agent-bus"
     * service. pm is non-null here because the initiator exists only for acceptor hosts.
     */
    private boolean canInitiate() {
        if( !pm.hasService( "agent-bus" ) ) {
            log.trace( "Skipping initiate while BusAgentManager not ready" );
            return false;
        }

        // don't check if we have an open connection.
        // time based initiates are ok to allow update agents
        // if this produces to much network traffic, we can
        // postpone next initiate, when a connection was accepted

        return true;
    }

    /**
     * Does nothing for hosts that are not acceptors. Any status other than connected or
     * disconnected leaves the initiator as it is. A disconnect restarts it after one connect
     * period.
     */
    public void onStatus( HostStatus status ) {
        log.info( "Host %s: %s", status, host.getId() );
        if( initiator != null ) {
            switch ( status ) {
                case connected:
                    initiator.stop();
                    break;
                case disconnected:
                    initiator.startWithDelay( host.getConnectPeriod() );
                    break;
            }
        }
    }

    public boolean isAcceptor() {
        return initiator != null;
    }

    public Host get() {
        return host;
    }

    /**
     * Releases the initiator. HostCache calls this on replace, on delete and before a snapshot.
     */
    public void dispose() {
        Dispose.dispose( initiator );
    }

    @Override
    public String toString() {
        return "RichHost-" + get();
    }
}
