package com.dorsavia.soa;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.DurationPty;
import com.dorsavia.fmk2.util.cfg.FilePty;
import com.dorsavia.fmk2.util.cfg.IntPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;

/**
 * ContainerServer config properties
 *
 */
public interface CS {


    /**
     * If not set, the server waits for the 'authToken' property to be set during handshake
     * This property tells the server to read the authToken property from
     * the standard input (after reading port from JVM property cs.port on (docker) startup).
     * This is done so that the auth token is not openly readable from command line arguments (or stored in docker config as env var).
     */
    BoolPty READ_SECURE_PROPERTIES = P.p("readSecureProperties").bool();

    /**
     * The authentication token used to identify the connecting process for the mono authentication mode
     */
    StringPty AUTH_TOKEN = P.p("authToken").str();

    /**
     * Timeout for the connection handshake for the mono authentication mode
     */
    DurationPty AUTH_TIMEOUT = P.p("authTimeout").def("30s").dur();

    /**
     * Host to connect to for the mono authentication mode
     */
    StringPty HOST = P.p("host").str();

    /**
     * Port to connect to for the mono authentication mode
     */
    IntPty PORT = P.p("port").num();

    /**
     * Back up host to connect to for the mono authentication mode when host is not present
     */
    StringPty BACKUP_HOST = P.p("backup.host").str();

    /**
     * Port to connect to for the mono authentication mode when port is not present
     */
    IntPty BACKUP_PORT = P.p("backup.port").num();

    /**
     * Process ID to assign to itself for the mono authentication mode
     */
    StringPty PROCESS_ID = P.p("processId").str();

    /**
     * Process ID of the connecting client
     */
    StringPty CLIENT_PROCESS_ID = P.p("clientProcessId").str();

    /**
     * Run-ID to assign to itself in the plain
     */
    IntPty RUN_ID = P.p("runId").num();

    /**
     * Network name the container is running in
     */
    StringPty NETWORK = P.p("network").str();

    /**
     * Host ID to identify the local host in local multi-host simulations
     */
    StringPty HOST_ID = P.p("hostId").str();

    /**
     * The port to export in a container context for remote communication from outside within the same network
     */
    IntPty CONTAINER_PORT = P.p("containerPort").num();

    /**
     * Indicate if this container is an acceptor
     */
    BoolPty ACCEPTOR = P.p("acceptor").bool();

    /**
     * Time to wait for the container to init all services (in case the init of a module is blocking for example)
     */
    DurationPty INIT_TIMEOUT = P.p("initTimeout").def("30m").dur();

    /**
     * Forcefully stop the container on the provided date
     */
    StringPty STOP_TIME = P.p("stopTime").str();

    /**
     * Used by TestApi to stop after build
     */
    BoolPty STOP_AFTER_BUILD = P.p("stopAfterBuild").bool();

    /**
     * Used by TestApi to mark container to be suspended directly after init
     */
    BoolPty SUSPENDED = P.p("suspended").bool();

    /**
     * Should self-monitoring (ServiceBusObserver) be used by the AppContext
     */
    BoolPty SELF_MONITOR = P.p("selfMonitor").bool();


    /**
     * Can be used to ulimit the sent indicators to those which are related to included services for example (can be
     * e.g. static which will always be used or regex patterns of type (!?)re:.*)
     */
    StringPty INCLUDED_INDICATORS = P.p("includedIndicators").str();

    /**
     * Can be used to exclude indicators from being sent, can specify regex patterns of type (!?)re:.*
     */
    StringPty EXCLUDED_INDICATORS = P.p("excludedIndicators").str();

    /**
     * If given, read key pair from or write it to this file
     */
    FilePty KEY_PAIR_FILE = P.p("keyPairFile").file();

    /**
     * Maximum age for key pair file, before it is recreated
     */
    DurationPty KEY_PAIR_FILE_MAX_AGE = P.p("keyPairFile.maxAge").def("10d").enif("keyPairFile").dur();


    /**
     * Schema of the container config, built from this interface. The launcher reads these
     * properties from system properties with the "cs" prefix, e.g. -Dcs.port=...; a port that is
     * zero or unset stops startup. Defaults: authTimeout 30s bounds the wait for token
     * authentication. initTimeout 30m bounds the wait for container init, except in a suspended
     * context, which waits without limit. keyPairFile.maxAge 10d only applies when keyPairFile is
     * set; a file older than that is regenerated. Properties without a default, such as stopTime,
     * act only when set. stopTime must be an ISO-8601 instant, or startup fails.
     */
    Schema _SCHEMA = Schema.create(CS.class);
}
