/*
 * Ranks schedule compliance by severity from OK to KO, and converts JSON values or arbitrary
 * objects into it.
 */
package com.dorsavia.psrv.sched;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public enum ScheduleCompliance {
    OK(1),
    WARN(2),
    /**
     * unknown ranks between WARN and KO.
     */
    unknown(3),
    KO(4),
    ;

    private final int severity;

    ScheduleCompliance(int severity) {
        this.severity = severity;
    }

    public int getSeverity() {
        return severity;
    }

    /**
     * A String must match a constant name exactly, or valueOf throws IllegalArgumentException;
     * null or any non-String gives unknown.
     */
    public static ScheduleCompliance from(Object name) {
        if(name instanceof String) {
            return ScheduleCompliance.valueOf((String) name);
        } else {
            return ScheduleCompliance.unknown;
        }
    }

    public static class D extends JsonDeserializer<ScheduleCompliance> {
        @Override
        public ScheduleCompliance deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            return ScheduleCompliance.from(jp.getValueAsString());
        }
    }
}
