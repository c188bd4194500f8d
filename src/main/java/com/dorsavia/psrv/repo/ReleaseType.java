/*
 * Build kinds with flags for whether local and snapshot artifacts are accepted, plus a guess of
 * the kind from a version string.
 */
package com.dorsavia.psrv.repo;

public enum ReleaseType {

    RC(false, true),
    GA(false, false),
    DEV(false, true),
    PREVIEW(true, true);

    private final boolean acceptLocal,
          acceptSnapshot;

    ReleaseType(boolean acceptLocal, boolean acceptSnapshot) {
        this.acceptLocal = acceptLocal;
        this.acceptSnapshot = acceptSnapshot;
    }

    public static ReleaseType guessFromVersion(String version) {
        // Checks the upper-cased string in order: a PREVIEW ending, then RCn or DEVn optionally
        // followed by a dash and more text, and otherwise GA; for example, "2.0-rc3" is RC, while
        // "2.0-RC" with no digits is GA.
        String v = version.toUpperCase();
        if (v.endsWith("PREVIEW"))
            return PREVIEW;

        if (v.matches(".*RC\\d+(-.*)?"))
            return RC;

        if (v.matches(".*DEV\\d+(-.*)?"))
            return DEV;

        return GA;
    }

    public boolean isAcceptLocal() {
        return acceptLocal;
    }

    public boolean isAcceptSnapshot() {
        return acceptSnapshot;
    }
}
