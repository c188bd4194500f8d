/*
 * Keeps a concurrent map of RichProcess wrappers keyed by process id, fed by process list events
 * from the environment. After each event that is not a delete, it links backup processes to their
 * main process. For container clones, it then creates or deletes a companion backup process
 * through environment transactions, depending on whether backup is enabled.
 */
package com.dorsavia.psrv.repo.cache;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.impl.S;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class ProcessCache {

    private final static Log log = Logging.get(ProcessCache.class);
    private final Map<String, RichProcess> processes = new ConcurrentHashMap<>();
    private final EnvCache parent;
    private final Environment env;

    public ProcessCache( EnvCache parent, Environment env ) {
        this.parent = parent;
        this.env = env;
    }

    public void start() {
        env.subscribe( Process.class, this::onProcess );
    }

    private void onProcess( ListEvent<Process> event ) {
        switch ( event.getType() ) {
            case INSERT:
            case UPDATE:
                insert( event.elements() );
                break;
            case DELETE:
                delete( event.elements() );
                break;
            case SNAPSHOT:
                // No wrapper is disposed here: the old RichProcess objects are simply dropped.
                // Backup links are therefore rebuilt only from the elements in the snapshot.
                processes.clear();
                insert( event.elements() );
                break;
        }

        // we have to delay backup processing as we don't know how linked elements are ordered
        // from env
        if( event.getType() != ListEvent.Type.DELETE )
        {
            // The first pass links backups over the whole batch, so a backup and its main arriving
            // in the same event are linked whatever their order. If the main is not cached, the
            // backup stays unlinked.
            for( Process ps : event.elements() ) {
                RichProcess rp = get( ps.getId() );
                if( ps.getType() == ProcessType.CONTAINER_BACKUP ) {
                    RichProcess main = get( ps.getMainId() );
                    if( main != null ) main.setBackup( rp );
                }
            }

            // The second pass runs after linking so that hasBackup sees backups from this batch.
            // The backup id is the clone id plus "-BACKUP", so "web1" gives "web1-BACKUP".
            // Generation is skipped when that id already exists in the cache or the environment,
            // which avoids duplicates.
            for( Process ps : event.elements() ) {
                RichProcess rp = get( ps.getId() );
                if( ps.getType() == ProcessType.CONTAINER_CLONE ) {
                    String backupId = ps.getId() + "-BACKUP";
                    if( ps.enableBackup() ) {
                        if (!rp.hasBackup() && !processes.containsKey(backupId) && !env.hasProcessId(backupId))
                            generateBackup(rp);
                    }
                    else {
                        if( rp.hasBackup() ) {
                            deleteBackup( rp );
                        }
                    }
                }
            }
        }
    }

    public RichProcess get( String id ) {
        return processes.get( id );
    }

    public Stream<RichProcess> stream() {
        return processes.values().stream();
    }

    void insert( Collection<Process> processes ) {
        for( Process p : processes ) {
            // On update, computeIfAbsent keeps the existing wrapper along with its backup links,
            // and only the Process reference is swapped.
            this.processes.computeIfAbsent( p.getId(), (id) -> new RichProcess(parent, p) ).process = p;
        }
    }

    void delete( Collection<Process> processes ) {
        // Only the entry itself is removed. Backup links held by other RichProcess objects are not
        // touched.
        for( Process p : processes )
            this.processes.remove( p.getId() );
    }

    /**
     * Deletes each linked backup in its own committed transaction. It then clears the links
     * locally, without waiting for a delete event.
     */
    private void deleteBackup( RichProcess ps ) {
        log.info("Deleting backup for " + ps.getId());

        for( RichProcess backup : ps.getBackups() )
            env.gt().commitTrx( trx -> env.deleteProcess( trx, backup.process, false ), "Delete backup for %s", ps.getId() );

        ps.resetBackups();
    }

    /**
     * Clones the process config, then rewrites its id, name, type and main id and drops its port.
     * The host becomes the backup host of the resolved, possibly aliased, host, or is removed if
     * that host is unknown. The backup is created and its directory added within one committed
     * transaction.
     */
    private void generateBackup( RichProcess ps ) {
        log.info("Generating backup for " + ps.getId());

        Config cfg = ps.process.asConfig().clone();
        S.Process.ID.set( cfg, ps.getId() + "-BACKUP" );
        S.Process.NAME.set( cfg, ps.process.getName() + " (BACKUP)" );
        S.Process.TYPE.set( cfg, ProcessType.CONTAINER_BACKUP );
        S.Process.MAIN_ID.set( cfg, ps.getId() );
        S.Process.PORT.remove( cfg );

        RichHost host = parent.getHosts().getAliased( ps.process.getHostId(), false );
        if( host != null )
            S.Process.HOST_ID.set( cfg, host.get().getBackupHostId() );
        else
            S.Process.HOST_ID.remove( cfg );

        env.gt().trx().run( tx -> {
            Process backup = env.createProcess( cfg );
            tx.addDir( backup.getDir() );
        } ).commit( "Create backup for %s", ps.getId() );
    }

    /**
     * Returns null when the process is unknown or has no backup.
     */
    public RichProcess getBackupFor( String processId ) {
        RichProcess rp = processes.get( processId );
        if( rp != null )
            return rp.getBackup();
        else
            return null;
    }
}
