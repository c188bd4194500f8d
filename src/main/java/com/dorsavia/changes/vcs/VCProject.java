/*
 * Source of per-module changelogs: lists module names and returns a module's changes for versions
 * after prev up to version.
 */
package com.dorsavia.changes.vcs;

import com.dorsavia.changes.ModuleChanges;

import java.util.Collection;

public interface VCProject {
    ModuleChanges getChanges(String name, String version, String prev);

    Collection<String> getModuleNames();
}
