/*
 * Saves the main and backup process addresses to an XML config file and rebuilds them from it.
 * persist parses the file, sets both processes' ports and host ids, adds the backup HTTP port when
 * the backup carries that meta value, and saves. restore reads the same keys back and resolves
 * each host id through the Environment. A missing host id gives null process info.
 */
package com.dorsavia.psrv.failover;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.impl.DefaultHostInfo;
import com.dorsavia.soa.impl.FailoverInfoImpl;
import com.dorsavia.soa.impl.RemoteProcessInfo;

import java.io.File;

public class FSFailoverInfo extends FailoverInfoImpl implements S.FailoverInfo {

	public static final String FILE = "failover.xml";
	public FSFailoverInfo(
        ProcessInfo main,
        ProcessInfo backup,
        boolean isBackup) {
        super(main, backup, isBackup);
    }

    /**
     * Both getMain() and getBackup() must be non-null here, since their ports and hosts are read
     * without checks.
     */
    public void persist(File file) throws Exception {
        Config c = Configs.parseXml(file, true);
        ProcessInfo main = getMain();
        ProcessInfo backup = getBackup();
        MAIN_PORT.set(c, main.getPort());
        MAIN_HOST_ID.set(c, main.getHostInfo().getId());
        BACKUP_PORT.set(c, backup.getPort());
        BACKUP_HOST_ID.set(c, backup.getHostInfo().getId());
        String backupHttpPort = backup.getMeta(BACKUP_HTTP_PORT.getName());
        if (backupHttpPort != null)
            BACKUP_HTTP_PORT.set(c, backupHttpPort);
        c.saveAsXml(file);
    }

    public static FSFailoverInfo restore(Config c, Environment env, boolean isBackup) {
        RemoteProcessInfo main = getProcessInfo(env, "main", MAIN_HOST_ID.get(c), MAIN_PORT.get(c));
        RemoteProcessInfo backup = getProcessInfo(env, "backup", BACKUP_HOST_ID.get(c), BACKUP_PORT.get(c));
        // The HTTP port is kept as a string meta value under the key's name. That is the same key
        // persist reads, so the value survives a save and a restore.
        if (BACKUP_HTTP_PORT.isSet(c))
            backup.setMeta(BACKUP_HTTP_PORT.getName(), String.valueOf(BACKUP_HTTP_PORT.get(c)));
        return new FSFailoverInfo(main, backup, isBackup);
    }

    /**
     * Returns null when no host id was stored, letting restore build failover info without that
     * process.
     */
    private static RemoteProcessInfo getProcessInfo(Environment env, String name, String hostId, int port) {
        if (hostId == null) {
            return null;
        }
        HostInfo hostInfo = new DefaultHostInfo(env.getHostById(hostId, true).toConfig());
        return new RemoteProcessInfo(name, port, hostInfo);
    }
}
