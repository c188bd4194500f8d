/*
 * Shared failover constants: connection key names, the incoming ref prefix, and small ids used
 * both as repository keys and as first-byte socket headers. toString turns an id into a label for
 * log lines.
 */
package com.dorsavia.psrv.failover;

import com.dorsavia.fmk2.util.ConstantLabeler;

public interface FOConst {

	String TCP_SERVICE_FAILOVER = "failover";

	/**
	 * Prefix used to store the payloads coming from the backup server
	 */
	public static final String R_INCOMING = "refs/incoming/";

	String CNX_MAIN_HOST = "mainHost";
	String CNX_BACKUP_PORT = "backupPort";
	String CNX_BACKUP_HTTP_PORT = "backupHttpPort";
	String CNX_SYNC_LAST_RUNS = "lastRuns";
	String CNX_MAIN_LAST_RUNS = "mainLastRuns";
	String CNX_REQUESTED_HOST_ID = "requestedHostId";
	String CNX_SRV_ID = "srvId";
	String CNX_MASTER_URL = "masterUrl";
	String CNX_MAIN_ENV = "mainEnv";
	String CNX_MAIN_PSRV_VERSION = "mainPsrvVersion";
	String CNX_BACKUP_ENV = "backupEnv";
	String CNX_BACKUP_PSRV_VERSION = "backupPsrvVersion";
	String CNX_LAST_SWITCH_TIMESTAMP = "lastSwitchTimestamp";
	String CNX_ACTIVE_ROLE = "activeRole";

	/**
	 * These values go over the wire through OutputStream.write(int), so each must fit in one byte.
	 * They must also stay distinct, because newSocket dispatches on them.
	 */
	int GIT_ENV = 1;
	int GIT_REPO = 2;
	int JARS = 3;
	int PSRV_JAR = 4;

	static ConstantLabeler __LABELS = new ConstantLabeler(FOConst.class);

	static String toString(int repoId) {
		return __LABELS.getDetailedLabel(repoId);
	}
}
