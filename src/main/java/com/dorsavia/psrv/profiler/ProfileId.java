/*
 * Fields that identify a profile's process, run, output and event type.
 */
package com.dorsavia.psrv.profiler;

public interface ProfileId {

    String getProcessType();

    String getProcessId();

    String getOutputType();

    String getProfileType();

    int getRunId();

}
