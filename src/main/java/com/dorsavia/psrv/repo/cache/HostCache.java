/*
 * Keeps a thread-safe map of hosts by id, each wrapped in a RichHost, plus a map from alias to
 * host that is rebuilt after every host event. Host list events from the environment drive
 * inserts, deletes and full snapshots. Agent status callbacks are forwarded to the matching
 * RichHost. When an inserted or updated host gains or loses aliases, each cached process whose
 * host id names one of those aliases is fired again as an update, later on the server's event
 * queue.
 */
package com.dorsavia.psrv.repo.cache;

import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.AgentStatus;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.appctx.AppContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class HostCache {


    private final static Log log = Logging.get( HostCache.class );
    private final EnvCache envCache;
    private final AppContext ctx;
    private final Environment env;
    private final ProcessServer srv;

    /**
     * Keyed by host id. A RichHost that is replaced or removed is passed to Dispose so its
     * initiator is released.
     */
    private final Map<String, RichHost> hosts = new ConcurrentHashMap<>();
    /**
     * Derived from hosts. When two hosts share an alias, whichever is put last during the rebuild
     * wins.
     */
    private final Map<String, RichHost> aliases = new ConcurrentHashMap<>();

    public HostCache( EnvCache envCache, ProcessServer srv ) {
        this.envCache = envCache;
        this.ctx = srv.opt.getAppContext();
        this.env = srv.getEnvironment();
        this.srv = srv;
    }

    public void start() {
        env.subscribe( Host.class, this::onHostEvent );
        srv.getAgentManager().subscribeHostStatus( this::onHostStatus );
    }

    /**
     * A status for a host that is not in the cache is ignored.
     */
    private void onHostStatus( Host host, AgentStatus status ) {
        RichHost rh = hosts.get( host.getId() );
        if( rh != null )
            rh.onStatus( status.status );
    }


    private void onHostEvent( ListEvent<Host> event ) {
        Collection<Process> processesToUpdate = null;
        switch ( event.getType() ) {
            case INSERT:
            case UPDATE:
                // This must run before insert, because it compares against the RichHost still in
                // the map. After insert the old aliases could no longer be read.
                processesToUpdate = checkProcessHostAliasChanges( event.elements() );
                insert( event.elements() );
                break;
            case DELETE:
                delete( event.elements() );
                break;
            case SNAPSHOT:
                // A snapshot replaces everything, so each existing RichHost is disposed before the
                // map is cleared.
                hosts.values().forEach( RichHost::dispose );
                hosts.clear();
                insert( event.elements() );
                break;
        }

        // This is rebuilt from scratch after every event type, including delete, so the aliases of
        // removed hosts disappear.
        aliases.clear();
        hosts.forEach( ( id, host ) -> {
            for( String alias : host.get().getAliases() )
                aliases.put( alias, host );
        } );

        if( processesToUpdate == null || processesToUpdate.isEmpty() )
            return;

        // The lambda needs an effectively final copy of the collection. The updates then fire
        // later on the event queue, outside this handler.
        Collection<Process> finalProcesses = processesToUpdate;
        srv.getContext().getEventQueue().invokeLater(() -> {
            for( Process process : finalProcesses ) {
                if( log.isDebugEnabled() )
                    log.debug( "Firing update for %s : hostId=%s", process, resolveAlias( process.getHostId() ) );
                env.fireUpdate( Process.class, process );
            }
        });

    }

    /**
     * Collects the union of old and new aliases for each host that is new or whose alias
     * collection differs. For example, a host going from aliases [a] to [b] yields {a, b}. It then
     * gathers every cached process whose host id is in that set, deduplicated by process id. It
     * returns an empty list when no aliases changed.
     */
    private Collection<Process> checkProcessHostAliasChanges( Collection<Host> hosts ) {
        HashSet<String> aliases = new HashSet<>();
        for( Host host : hosts ) {
            RichHost old = this.hosts.get( host.getId() );
            if( old == null || !Objects.equals( old.get().getAliases(), host.getAliases() ) ) {
                aliases.addAll( host.getAliases() );
                if( old != null )
                    aliases.addAll( old.get().getAliases() );
            }
        }

        if( !aliases.isEmpty() ) {

            Map<String, Process> processes = new HashMap<>();
            envCache.streamProcesses().forEach( ps -> {
                if( aliases.contains( ps.getProcess().getHostId() ) )
                    processes.put( ps.getId(), ps.getProcess() );
            }  );

            return processes.values();
        }
        else
            return Collections.emptyList();
    }

    private void delete( Collection<Host> elements ) {
        for( Host host : elements ) {
            RichHost old = hosts.remove( host.getId() );
            Dispose.dispose( old );
        }
    }

    private void insert( Collection<Host> elements ) {
        for( Host host : elements ) {
            RichHost old = hosts.put( host.getId(), new RichHost(srv, ctx, host ) );
            Dispose.dispose(old);
        }
    }

    public RichHost get( String id ) {
        return id == null ? null : hosts.get( id );
    }

    /**
     * Looks up by id first, then by alias. A null id yields null, or throws when strict is set.
     */
    public RichHost getAliased( String id, boolean strict ) {
        RichHost host = get( id );
        if( host == null && id != null )
            host = aliases.get( id );

        if( strict && host == null )
            throw new NoSuchElementException( "Unknown Host ID: " + id );

        return host;
    }

    /**
     * Maps an alias to its host's real id, and returns unknown or null ids unchanged. For example,
     * alias "db" of host "h1" gives "h1", while "x" gives "x".
     */
    public String resolveAlias( String hostId ) {
        RichHost host = getAliased( hostId, false );
        if( host == null )
            return hostId;

        return host.get().getId();
    }


    public Stream<RichHost> stream() {
        return hosts.values().stream();
    }
}
