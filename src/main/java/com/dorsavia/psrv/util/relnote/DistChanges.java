/*
 * Holds the changes between two versions of a distribution for one customer: which orgs moved to a
 * new revision and which packages are new. Generators build an empty instance and then call
 * addOrgChange and addNewPackage; otherwise it is built from JSON through the annotated
 * constructor, with unknown JSON properties ignored. Org changes are kept in a map keyed by org,
 * so each org has one entry and a later addOrgChange for it replaces the earlier one.
 */
package com.dorsavia.psrv.util.relnote;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.changes.OrgChange;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.VersionedPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DistChanges {
  private static final Log log = Logging.get(DistChanges.class);

  public final String distributionId;
  public final String version;
  public final String previousVersion;
  public final String customerId;

  private final Map<String, OrgChange> orgs;

  private final List<String> newPackages;

  /**
   * Starts with no org changes and a fresh ArrayList so that addNewPackage can append.
   */
  public DistChanges(
      String distributionId, String version, String previousVersion, String customerId) {
    this(
        distributionId,
        version,
        previousVersion,
        customerId,
        Collections.emptyList(),
        new ArrayList<>());
  }

  /**
   * orgChanges must be non-null because it is streamed at once, and Collectors.toMap throws
   * IllegalStateException if two entries share an org.
   */
  @JsonCreator
  public DistChanges(@JsonProperty("distributionId") String distributionId,
      @JsonProperty("version") String version,
      @JsonProperty("previousVersion") String previousVersion,
      @JsonProperty("customerId") String customerId,
      @JsonProperty("orgChanges") Collection<OrgChange> orgChanges,
      @JsonProperty("newPackages") List<String> newPackages) {
    this.distributionId = distributionId;
    this.version = version;
    this.previousVersion = previousVersion;
    this.customerId = customerId;
    // Keyed on the org field, so lookups by org and replacement by addOrgChange use the same key.
    this.orgs = orgChanges.stream().collect(Collectors.toMap(c -> c.org, c -> c));
    this.newPackages = newPackages;
  }

  public OrgChange addOrgChange(String org, String rev, String prev) {
    log.debug("Adding org change %s from %s to %s", org, prev, rev);

    // Revisions are ordered with the shared RevisionComparator, the same one NoteGenerator uses to
    // decide that an org changed.
    OrgChange orgChange = new OrgChange(org, rev, prev, RevisionComparator.INSTANCE);
    orgs.put(org, orgChange);

    return orgChange;
  }

  public void addNewPackage(VersionedPackage pkg) {
    log.debug("New package appeared: %s", pkg);
    // Stores only the package id; adding the same package twice stores its id twice.
    newPackages.add(pkg.getPackageId());
  }

  /**
   * Only emits a debug line; nothing is recorded in this object.
   */
  public void addNewInstance(String packageId, ModuleInstance mi) {
    log.debug(
        "New instance appeared in package %s: %s", packageId, mi.getModuleDependency().getName());
  }

  /**
   * A live view of the map values; its iteration order need not follow the order of addOrgChange
   * calls.
   */
  public Collection<OrgChange> getOrgChanges() {
    return orgs.values();
  }

  public List<String> getNewPackages() {
    return newPackages;
  }

  /**
   * Returns null for an org with no recorded change.
   */
  public OrgChange getOrgChanges(String org) {
    return orgs.get(org);
  }
}
