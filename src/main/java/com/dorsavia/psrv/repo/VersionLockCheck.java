/*
 * Rejects a distribution clone whose version locks point at versions that the release type does
 * not allow. The first offending lock throws an IllegalStateException and stops the scan.
 */
package com.dorsavia.psrv.repo;

public class VersionLockCheck {

    public static void checkLockVersions(DistribClone clone, ReleaseType type) {
        clone.getVersionLocks().forEach(vl -> check(vl.getVersion(), type));
    }

    private static void check(String version, ReleaseType type) {
        // The local check runs before the snapshot check, so a version that is both is reported as
        // local.
        if(!type.isAcceptLocal() && isLocal(version)) {
            throw new IllegalStateException("Cannot reference local version " +version+
                    " in "+type+" release");
        }
        if(isSnapshot(version) && !type.isAcceptSnapshot()) {
            throw new IllegalStateException("Cannot reference snapshot version " +version+
                    " in "+type+" release");
        }
    }

    private static boolean isLocal(String version) {
        // Matching is case-insensitive, so "1.0-Uncommitted" counts as local.
        return version.toLowerCase().contains("uncommitted");
    }

    /**
     * A digit must come right before the suffix. "1.2-SNAPSHOT" and "3-dev5" match, but
     * "snapshot-1" does not.
     */
    private static boolean isSnapshot(String version) {
        version = version.toLowerCase();
        return version.matches(".*\\d-snapshot.*") || version.matches(".*\\d-dev.*");
    }

}
