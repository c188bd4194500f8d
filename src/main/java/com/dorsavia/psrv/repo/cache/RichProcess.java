/*
 * Wraps a Process together with the backup processes linked to it, keyed by backup id. The process
 * field is package-visible so that ProcessCache can swap in a newer Process while keeping the
 * backup links. Host resolution goes through the parent EnvCache.
 */
package com.dorsavia.psrv.repo.cache;

import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessType;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RichProcess {

    private final EnvCache parent;
    Process process;
    /**
     * Created lazily on the first add, so both null and empty mean there is no backup.
     */
    private Map<String, RichProcess> backups;

    public RichProcess( EnvCache parent, Process process ) {
        this.parent = parent;
        this.process = process;
    }

    public void resetBackups() {
        if( backups != null )
            backups.clear();
    }

    public void addBackup( RichProcess ps ) {
        if( this.backups == null )
            this.backups = new ConcurrentHashMap<>();

        this.backups.put( ps.getId(), ps );
    }

    public String getId() {
        return process.getId();
    }

    public boolean hasBackup() {
        return backups != null && !backups.isEmpty();
    }

    public Collection<RichProcess> getBackups() {
        return backups == null ? Collections.emptyList() : backups.values();
    }

    /**
     * Returns the first value the map iterates when several backups exist. setBackup keeps at most
     * one.
     */
    public RichProcess getBackup() {
        return hasBackup() ? backups.values().iterator().next() : null;
    }

    /**
     * Replaces any existing links with the single given backup.
     */
    public void setBackup( RichProcess rp ) {
        resetBackups();
        addBackup( rp );
    }

    public ProcessType getType() {
        return process.getType();
    }

    public Process getProcess() {
        return process;
    }

    /**
     * Resolves the process's host id through aliases. An unknown or null id is returned as it is.
     */
    public String getRealHostId() {
        return parent.getHosts().resolveAlias( process.getHostId() );
    }

    @Override
    public String toString() {
        return "RichProcess(" + process.getId() + ")";
    }
}
