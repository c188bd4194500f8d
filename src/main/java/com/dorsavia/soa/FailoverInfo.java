package com.dorsavia.soa;

/**
 * Full info of main and backup processInfo
 *
 */
public interface FailoverInfo {


    /**
     * the main process info
     */
    ProcessInfo getMain();

    /**
     * the backup process info
     */
    ProcessInfo getBackup();


    /**
     * whether the current info is the backup process
     */
    boolean isBackup();

    /**
     * As XML element, direct insert to own XML document
     */
    String toXML();

    /**
     * As XML element, direct insert to otherOwn XML document
     * If argument is null, inserts only empty <failover/> element
     */
    static String toXML(FailoverInfo failoverInfo) {
        // Null gives an empty failover element instead of an exception, so absent failover data
        // can be passed in directly.
        return failoverInfo == null ? "<failover/>" : failoverInfo.toXML();
    }
}
