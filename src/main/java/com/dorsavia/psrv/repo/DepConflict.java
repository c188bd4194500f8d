/*
 * Records a dependency conflict for one package as three Dependency values named module, real and
 * locked, held in public final fields. toString prints all four fields.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.psrv.api.Dependency;

/** Represents a conflict for a package */
public class DepConflict {
    public final String packageId;
    public final Dependency module;
    public final Dependency real;
    public final Dependency locked;

    /**
     * Stores the arguments as given; null values are kept and printed as null.
     */
    public DepConflict(String packageId, Dependency module, Dependency real, Dependency locked) {
        this.real = real;
        this.locked = locked;
        this.packageId = packageId;
        this.module = module;
    }

    @Override
    public String toString() {
        return "DepConflict{" +
                "packageId='" + packageId + '\'' +
                ", module=" + module +
                ", real=" + real +
                ", locked=" + locked +
                '}';
    }
}
