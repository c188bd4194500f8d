/*
 * Declares Fmk2-Commons at version 0.0.0 with no additional checks.
 */
package com.dorsavia.fmk2;

public class Version extends com.dorsavia.util.version.Version {

    public Version() {
        super("Fmk2-Commons", 0, 0, 0);
    }

    @Override
    protected void doChecks() {
    }

}
