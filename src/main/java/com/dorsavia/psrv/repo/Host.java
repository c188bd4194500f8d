/*
 * Configuration and runtime settings of a host, extending HostInfo and Copyable, with an optional
 * manager for its property values.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.HostInfo;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public interface Host extends HostInfo, Copyable<Host> {
    Collection<String> getAliases();
    String getPortRange();
    String getSystem();
    long getMonitorPeriod();
    String getBackupHostId();
    boolean isHostDown();

    @JsonIgnore File getDir();
    String getAgentHome();
    String getLogRootDir();
    String getLogArchiveDir();
    String getAgentUser();
    String getJavaExecutable();
    String getJavaExecutable(int jdk);
    Map<String, String> getJavaPaths();
    String getPsrvHost();
    Config asConfig();

    void setBackUpHostId(String backupHostId);
    void save();
    boolean isAcceptor();
    long getConnectPeriod();
    String getConnectToken();
    int getAcceptorPort();
    @JsonIgnore HasPropertyValues getPropertiesMgr();

    /**
     * Returns null when the host has no properties manager, rather than failing.
     */
    default Config getProperties() {
        HasPropertyValues mgr=getPropertiesMgr();
        return mgr==null ? null : mgr.getProperties();
    }
}
