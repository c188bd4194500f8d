/*
 * A VTest 1.2.3 version whose checks name fmk2, nosuch and javagen, the last at a major number set
 * in required.
 */
package com.dorsavia.util.version.vtest;

/** A package version whose checks the test chooses. */
public class Version extends com.dorsavia.util.version.Version {
    public static int required = 0;

    public Version() {
        super("VTest", 1, 2, 3);
    }

    @Override
    protected void doChecks() {
        check("com.dorsavia.fmk2", 0, 0, 0);
        checkIfPresent("com.dorsavia.nosuch", 9, 0, 0);
        checkIfPresent("com.dorsavia.javagen", required, 0, 0);
    }
}
