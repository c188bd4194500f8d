/*
 * Holds a process cache and a host cache built from one server's environment and passes lookups
 * through to them, so that a RichProcess can reach hosts through this shared parent. Both caches
 * get this object when they are built. Nothing is filled until start has run and the environment
 * delivers events, and start subscribes processes before hosts.
 */
package com.dorsavia.psrv.repo.cache;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;

import java.util.stream.Stream;

public class EnvCache {

    private final Environment env;
    private final ProcessCache processes;
    private final HostCache hosts;

    public EnvCache( ProcessServer srv ) {
        this.env = srv.getEnvironment();
        this.processes = new ProcessCache( this, env );
        this.hosts = new HostCache(this, srv);
    }

    public void start() {
        processes.start();
        hosts.start();
    }

    public Stream<RichProcess> streamProcesses() {
        return processes.stream();
    }

    public Stream<RichHost> streamHosts() {
        return hosts.stream();
    }

    public RichProcess getBackupFor( String processId ) {
        return processes.getBackupFor( processId );
    }

    public RichProcess getProcess( String id ) {
        return processes.get( id );
    }

    public RichHost getHost( String id ) {
        return hosts.get( id );
    }

    public  HostCache getHosts(){
        return hosts;
    }

    /**
     * Tries the id first and then aliases. With strict, an unknown id throws
     * NoSuchElementException from HostCache instead of returning null.
     */
    public Host getHostOrAlias( String id, boolean strict ) {
        RichHost host = hosts.getAliased( id, strict );
        return host != null ? host.get() : null;
    }
}
