/*
 * Places a published distribution's Config, such as the reply that RestApi.publishVersion
 * receives, into the CfgDistribution model together with the repository it belongs to. Reading the
 * distribution's fields is left to the base class. The directory and file accessors return null
 * because no local directory or file backs a distribution held over REST.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.ComputedDeps;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.CfgDistribution;
import com.dorsavia.psrv.repo.ticket.Ticket;

import java.io.File;
import java.util.Collection;
import java.util.List;

public class RestDistribution extends CfgDistribution {
  public RestDistribution(Config cfg, Repository repo) {
    // The Config and repository are handed to the base class unchanged, and this class adds no
    // state of its own.
    super(cfg, repo);
  }

  @Override public List<Ticket> getTickets() {
    throw new RuntimeException("TODO");
  }

  @Override public ComputedDeps getComputedDeps(VersionedModule module) {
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

  @Override public ComputedDeps getComputedDeps(ModuleInstance mi) {
    throw new IllegalStateException("TODO");
  }

  @Override public File getDir() {
    return null; // N/A for restclient
  }

  @Override public File getFile() {
    // Returns null, as getDir does, because the distribution's data is read from the server rather
    // than from disk.
    return null;
  }

  @Override public void deleteComputedDeps() {
    throw new IllegalStateException("TODO");
  }
}
