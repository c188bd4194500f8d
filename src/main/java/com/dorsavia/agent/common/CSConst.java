/*
 * Holds the agent's shared protocol constants: numeric command ids, string request names,
 * connection and settings keys, JSON request names, and parameter keys for starting and stopping
 * processes. toString turns a numeric command id into a readable label through one ConstantLabeler
 * built over this interface. Command uses that label when it logs each execution.
 */
package com.dorsavia.agent.common;

import com.dorsavia.fmk2.util.ConstantLabeler;

public interface CSConst {

    String TCP_SERVICE_AGENT_BUS = "agent-bus";


    /**
     * The numeric ids are not declared in numeric order and leave gaps (15 to 50, 52 to 54, 67),
     * but no two share a value. That keeps each id-to-label lookup unambiguous, so a new id must
     * not reuse an existing number.
     */
    int CMD_STATUS = 12;
    int CMD_STOP = 13;
    int CMD_STOP_ALL = 14;

    int REQ_GET_RUN = 51;
    int REQ_GET_FILE = 55;
    int REQ_GET_OUTPUT = 62;    

    int REQ_GREP_LOGS = 58;
    int CMD_THREAD_DUMP = 63;

    int CMD_FAILOVER_INFO = 65;


    int CMD_START_STOP_MONITOR = 60;
    int REQ_GET_ZIPPED_CFG = 56;
    int CMD_PUB_MONITOR = 57;
    int CMD_PUB_HOST_MONITOR = 61;
    int CMD_PUB_RUN = 59;
    int CMD_AUTH_TOKEN = 64;
    int CMD_PUSH_JARS = 66;

    int CMD_GET_CRONTAB = 68;
    int CMD_SET_CRONTAB = 69;
    int CMD_UPLOAD_FILE = 70;
    int CMD_REBOOT_PEER = 71;

    int CMD_TAKE_OVER = 72;
    int CMD_SYNC_REPO = 73;



    /**
     * Requests named by string instead of by numeric id, together with the settings keys that
     * follow.
     */
    String REQ_GET_BUG_REPORT = "getBugReport";
    String REQ_START_PROCESS = "startProcess";
    String REQ_GET_FILE_ZIP = "getFileZip";
    String REQ_GET_FILE_STREAM = "getFileStream";
    String REQ_DOWNLOAD_JAR = "downloadJar";
    String REQ_DOWNLOAD_TOOL = "downloadTool";
    String SETTINGS_JAR_URL = "jarURL";

    String SETTINGS_URL = "url";
    String SETTINGS_SRV_ID = "srvId";

    /**
     * Keys for values exchanged about a connection, such as host identity, JDK version, log
     * directories and purge days.
     */
    String CNX_LAST_RUNS = "lastRuns";
    String CNX_ENV_NAME = "environment";
    String CNX_REQUESTED_HOST_ID = "requestedHostId";
    String CNX_SYSTEM = "system";
    String CNX_JDK_VERSION = "jdkVersion";
    String CNX_HOST_ID = "hostId";
    String CNX_NETWORK= "network";
    String CNX_HOST_MONITOR_PERIOD= "hostMonitorPeriod";
    String CNX_FAILOVER_INFO= "failover";
    String CNX_PURGE_DAYS= "purgeDays";
    String CNX_LOG_ROOT_DIR= "logRootDir";
    String CNX_LOG_ARCHIVE_DIR= "logArchiveDir";
    String CNX_KILL_DELAY= "killDelay";

    String CNX_START_TIME= "startTime";
    String CNX_PID= "pid";
    String CNX_PROTOCOL_VERSION= "protocolVersion";


    /**
     * ProfilerCommands.bind registers its handlers under these five names.
     */
    String JSON_START_PROFILE = "startProfile";
    String JSON_STOP_PROFILE = "stopProfile";
    String JSON_GET_PROFILES = "getProfiles";
    String JSON_GET_PROFILE_FILE = "getProfileFile";
    String JSON_DELETE_PROFILE = "deleteProfile";

    
    String JSON_BUG_REPORT_DRY_RUN = "bugReportDryRun";
    String JSON_GEN_THREAD_DUMP = "genThreadDump";
    String JSON_GEN_HEAP_DUMP = "genHeapDump";
    String JSON_GET_HEAP_DUMPS = "getHeapDumps";    
    String JSON_DELETE_HEAP_DUMP = "deleteHeapDump";
    String JSON_LIST_FILES = "listFiles";    
    String JSON_DELETE_FILES = "deleteFiles";        
    String JSON_DELETE_ENV = "deleteEnv";
    String JSON_RESET_CONNECTION = "resetConnection";
    String JSON_PROCESS_DISCONNECT_JMX = "processDisconnectJMX";
    String JSON_PROCESS_RECONNECT_JMX = "processReconnectJMX";
    String JSON_PROCESS_EXECUTE_JMX = "processExecuteJMX";
    String JSON_GET_CLIENT_RUNS = "getClientRuns";


    /**
     * Static interface method, called as CSConst.toString(id). It does not override
     * Object.toString. Command.execUnshifted checks the label it returns for the text MONITOR.
     */
    static String toString(int cmdId){
        return __LABELS.getDetailedLabel(cmdId);
    }

    /**
     * Interface fields are implicitly public static final, so this single labeler is created once
     * when the interface initializes and is shared by every caller of toString.
     */
    ConstantLabeler __LABELS = new ConstantLabeler(CSConst.class);


    String IBUS_SERVICE_GUI_LAUNCHER = "ibus_service_gui_launcher";
    String IBUS_SERVICE_AGENT = "ibus_service_agent";

    String TOPIC_AGENT_PROCESS_INFO = "AgentProcessInfo";

    String SNAPSHOT_KEY = "_snapshot_";


    /**
     * StopParams and StartParams both define PROCESS_ID as the same key "processId".
     */
    interface StopParams{
        String PROCESS_ID = "processId";
        String DRY_RUN = "dryRun";
    }


    interface StartParams {
        String PROCESS_ID = "processId";
        String RUN_ID = "runId";
        String JDK_VERSION = "jdkVersion";
        String JDK_TOOL_VERSION = "jdkToolVersion";
        String JAVA_EXE = "javaExe";
        String CLEAN_DIR = "cleanDir";
        String AUTH_TOKEN = "authToken";
        String ENVIRONMENT_VAR = "environmentVar";
        String PROCESS_ENV_INFO = "processEnvInfo";
        String LOGGING = "logging";
        String CUSTOM_RUN_DIR = "customRunDir";
        String NO_JMX = "noJMX";
    }
}
