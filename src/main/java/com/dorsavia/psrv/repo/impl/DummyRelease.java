/*
 * A CfgRelease with no stored builds or files. Version lookups return null or empty, hasVersion is
 * false, save does nothing, and every change-request operation throws RuntimeException.
 * Release-level data still comes from the distribution id and Config passed to the CfgRelease
 * constructor.
 */
package com.dorsavia.psrv.repo.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.ChangeRequest;
import com.dorsavia.psrv.repo.DistribContents;
import com.dorsavia.psrv.repo.Distribution;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public class DummyRelease extends CfgRelease {

    public DummyRelease(String distributionId, Config cfg) {
        super(distributionId, cfg);
    }

    @Override
    public Distribution getVersion(String version) {
        return null;
    }

    @Override
    public Collection<Distribution> getVersions() {
        // Returns null, not an empty collection, unlike getVersionStrings, so callers must check
        // for null.
        return null;
    }

    @Override
    @JsonIgnore
    public Distribution getLatestBuild() {
        return null;
    }

    @Override
    public Collection<String> getVersionStrings() {
        return Collections.emptyList();
    }

    @Override
    public File getDir() {
        // No directory or file exists for this release, so both getDir and getFile return null.
        return null;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public boolean hasVersion(String version) {
        return false;
    }

    @Override
    public Collection<ChangeRequest> getChangeRequests(boolean includeDisabled) {
        throw new RuntimeException("N/A");
    }

    @Override
    public void deleteChangeRequest(String id) {
        throw new RuntimeException("N/A");
    }

    @Override
    public ChangeRequest addChangeRequest(DistribContents delta, boolean allowDowngrade) {
        throw new RuntimeException("N/A");
    }

    @Override
    public void save() {
        // not saved
    }

    @Override
    public ChangeRequest patchChangeRequest(String id, Config cfg) {
        throw new RuntimeException("N/A");
    }

}
