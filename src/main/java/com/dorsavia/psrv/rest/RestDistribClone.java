/*
 * Adapts CfgDistribClone so that a distribution clone held as a Config can be written back over
 * HTTP through the RestApi. RestApi creates these objects from server replies and passes in its
 * RestRepository. save posts the current asConfig snapshot to the clone's URL, which is derived
 * from getId. The directory and file accessors return null because no local directory or file
 * backs the clone.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.ComputedDeps;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.CfgDistribClone;

import java.io.File;
import java.util.Collection;

@Deprecated
public class RestDistribClone extends CfgDistribClone {
  /**
   * Used by save to reach the shared RestTool.
   */
  private final RestApi api;

  public RestDistribClone(Config cfg, Repository repo, RestApi api) {
    // The Config and repository go to the base class, from which save later reads getId and
    // asConfig.
    super(cfg, repo);
    this.api = api;
  }

  @Override public void save() {
    // Sends the asConfig result in one request; for example, id c7 posts to
    // /api/workspace/distribClone/c7.
    api.rest.post("/api/workspace/distribClone/" + getId(), asConfig());
  }
  @Override public void setReleaseType(ReleaseType type) {
    // TODO
  }

  @Override public void copyComputedDeps(File dir) {
    throw new RuntimeException("N/A");
  }

  @Override public void importComputedDeps(Distribution dist) {
    // TODO
  }

  @Override public void rebuildVariants() {
    // TODO
  }

  @Override public Collection<Variant> getVariants() {
    return null;
  }


  @Override public ComputedDeps getComputedDeps(VersionedModule module) {
    throw new IllegalStateException("TODO");
  }

  @Override public ComputedDeps getComputedDeps(ModuleInstance mi) {
    throw new IllegalStateException("TODO");
  }

  @Override public ComputedDeps getComputedDeps(com.dorsavia.psrv.repo.Process ps) {
    throw new IllegalStateException("TODO");
  }

  @Override public void setComputedDeps(VersionedModule module, Collection<Dependency> deps) {
    throw new IllegalStateException("TODO");
  }
  @Override public void setComputedDeps(com.dorsavia.psrv.repo.Process process, Collection<Dependency> deps) {
    throw new IllegalStateException("TODO");
  }

  @Override public Distribution getVariantDistrib(String variant) {
    // TODO
    return null;
  }

  @Override public File getDir() {
    return null; // N/A for restclient
  }

  @Override public File getFile() {
    // Returns null, as getDir does, because no local file backs a clone held over REST.
    return null;
  }

  @Override public void deleteComputedDeps() {
    throw new IllegalStateException("TODO");
  }

  @Override public void persistConflicts() {
    // TODO
  }
}
