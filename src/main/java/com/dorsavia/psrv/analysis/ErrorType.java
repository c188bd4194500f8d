package com.dorsavia.psrv.analysis;

/**
 * Keys of Ref errors. A Ref holds at most one error per type, so a second error of the same type
 * replaces or is dropped.
 */
public enum ErrorType {

    /**
     * Module jar with '-dev' version
     */
    DEV_MODULE,
    /**
     * Versioned Package with '-dev' version
     */
    DEV_PACKAGE,
    /**
     * Distribution refers to a non existent Package
     */
    UNKNOWN_PACKAGE,
    /**
     * Versioned Package is not used by any ServicePack
     */
    ORPHAN_PACKAGE,
    /**
     * Module is not used by any Versioned Package
     */
    ORPHAN_MODULE,
    /**
     * Module jar with 'SNAPSHOT' version
     */
    SNAPSHOT_MODULE,
    /**
     * Contained module jar with 'SNAPSHOT' version
     */
    PACKAGE_CONTAINS_SNAPSHOT,
    /**
     * Distribution refers to non packaged Package revision
     */
    INVALID_DIST_REF
}
