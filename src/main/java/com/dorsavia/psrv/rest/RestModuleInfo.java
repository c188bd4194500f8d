/*
 * Places a module's Config in the CfgModuleInfo model for the REST client and keeps the RestApi
 * alongside it. Fields are read through the base class, and getFile returns null because no local
 * file backs the module.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.impl.CfgModuleInfo;

import java.io.File;
import java.util.List;

public class RestModuleInfo extends CfgModuleInfo {
  private final RestApi api;

  public RestModuleInfo(RestApi api, Config cfg) {
    // The Config goes to the base class, which answers reads of the module's fields.
    super(cfg);
    this.api = api;
  }

  @Override public List<String> getRevisions() {
    throw new IllegalStateException("TODO");
  }

  @Override public String getLatestRev() {
    throw new IllegalStateException("TODO");
  }

  @Override public void save() {
    throw new IllegalStateException("TODO");
  }

  @Override public File getDir() {
    throw new IllegalStateException("N/A");
  }

  @Override public File getFile() {
    return null;
  }

}
