/*
 * Plain value holder, not a Hint, describing one process's JDK check: the version found, whether
 * it is supported and set in the environment, and the supported and warning version lists, whose
 * arrays are kept as passed.
 */
package com.dorsavia.psrv.hint.hints;

public class InvalidJdk {
    public final boolean supported, inEnv;
    public final int version;
    public final int[] supportedJdkVersions, warnJdkVersions;
    public final String processId;


    public InvalidJdk (boolean supported, boolean inEnv, int version, int[] supportedJdkVersions, int[] warnJdkVersions, String processId) {
        this.supported = supported;
        this.inEnv = inEnv;
        this.version = version;
        this.supportedJdkVersions = supportedJdkVersions;
        this.warnJdkVersions = warnJdkVersions;
        this.processId = processId;
    }


    /**
     * Prints only inEnv, supported and processId; version and both arrays are left out.
     */
    @Override
    public String toString () {
        return "InvalidJdk{" +
                "inEnv=" + inEnv +
                ", supported=" + supported +
                ", processId='" + processId + '\'' +
                '}';
    }
}
