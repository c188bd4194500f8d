package com.dorsavia.psrv.mon;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.util.Python;

import java.util.Collections;
import java.util.List;

/**
 * Extended status of an element. Can be used to describe the status of a subconnection, a process, a package and of the whole platform
 */
public class ExtendedStatus implements IExtendedStatus {
    /**
     * Computed monitoring status
     */
    public final ExtStatus monitoringStatus;

    /**
     * Diagnosis message of the current status
     */
    public final List<String> messages;

    private ExtendedStatus(ExtStatus extendedStatus, List<String> messages) {
        this.monitoringStatus = extendedStatus;
        this.messages = Python.or(messages, Collections.emptyList());
    }

    public static ExtendedStatus of(ExtStatus extendedStatus, List<String> messages) {
        return new ExtendedStatus(extendedStatus, messages);
    }

    public static ExtendedStatus of(ExtStatus extendedStatus, String message) {
        // The single-message form wraps the message in an immutable one-element list.
        return new ExtendedStatus(extendedStatus, Collections.singletonList(message));
    }

    @Override
    public ExtStatus getMonitoringStatus() {
        return monitoringStatus;
    }

    @JsonIgnore
    public boolean isError() {
        return monitoringStatus == ExtStatus.ERROR;
    }

    @JsonIgnore
    public boolean isWarn() {
        return monitoringStatus == ExtStatus.WARN;
    }

    /**
     * Declaration order matches the severity values; AckedEntry.matches relies on that order
     * through compareTo.
     */
    public enum ExtStatus {
        /**
         * Means everything is right
         */
        OK(0),
        /**
         * Monitoring status is unknown, mainly when the process is not running
         */
        UNKNOWN(1),
        /**
         * Process/Subconnection is running but not like the way it should
         */
        WARN(2),
        /**
         * Process/Subconnection has encountered an issue
         */
        ERROR(3),
        /**
         * For instance, when the monitored quality is disabled (using a configuration-based approach)
         */
        OFF(4);

        /**
         * Indicates how serious is the monitoring status
         */
        public final int severity;

        /**
         * OFF carries the highest severity, so when entries are ranked by severity an OFF entry
         * outranks ERROR.
         */
        ExtStatus(int severity) {
            this.severity = severity;
        }

        public static ExtStatus from(Object name) {
            if (name instanceof String) {
                // Matching ignores case. A string that names no constant throws
                // IllegalArgumentException, while null or any non-string yields UNKNOWN.
                return ExtStatus.valueOf(((String) name).toUpperCase());
            }
            return UNKNOWN;
        }
    }
}
