/*
 * Builds a release note comparing a customer's distribution with a previous one.
 * generateReleaseNote derives, for each distribution, an org-to-revision map from the computed
 * dependencies of the packages the customer accepts, records an org change where the revision went
 * up, and records packages absent from the previous distribution. It then resolves each changed
 * org's project and fetches changes for that org's modules used in the new distribution. The
 * filled DistChanges is wrapped in a DistReleaseNote whose notes are extracted before return; each
 * step reads packages through getPackages, so the customer filter applies throughout.
 */
package com.dorsavia.psrv.util.relnote;

import com.dorsavia.changes.OrgChange;
import com.dorsavia.changes.vcs.VCProject;
import com.dorsavia.changes.vcs.VCProjectResolver;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.repo.ComputedDeps;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.DistribUtil;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class NoteGenerator {
  private static final Log log = Logging.get(NoteGenerator.class);

  private static final RevisionComparator REV = RevisionComparator.INSTANCE;

  private Repository repo;

  private final VCProjectResolver resolver;
  private final Distribution dist;
  private final Distribution previous;

  private final CustomerDistrib customerDistrib;
  private final Customer customer;

  /**
   * No-op progress reporter until setActivity is called; call it before generateReleaseNote for
   * progress to be reported.
   */
  private ActivityManager act = ActivityManager.DUMMY;

  public NoteGenerator(Repository repo, Distribution dist, Distribution previous,
      Customer customer, VCProjectResolver resolver) {
    this.repo = repo;

    this.resolver = resolver;
    this.dist = dist;
    this.previous = previous;
    this.customer = customer;
    // Null here means no package filtering; see isPackageIncluded.
    this.customerDistrib = customer.getDistribution();
  }

  public DistReleaseNote generateReleaseNote() {
    DistChanges changes =
        new DistChanges(dist.getDistributionId(), dist.getVersion(), previous.getVersion(),
            customer.getId());

    Map<String, String> newDeps = getOrgMap(getComputedDeps(dist));
    Map<String, String> oldDeps = getOrgMap(getComputedDeps(previous));

    newDeps.forEach((org, version) -> {
      String old = oldDeps.get(org);
      // Only orgs present in both distributions with a strictly higher new revision produce an
      // entry; new, removed, unchanged or downgraded orgs do not.
      if (old != null && REV.compare(old, version) < 0) {
        changes.addOrgChange(org, version, old);
      }
    });

    getPackages(dist).forEach(pkg -> {
      try {
        String pkgId = pkg.getPackageId();
        // previous.getPackage throwing NoSuchElementException is how a package missing from the
        // previous distribution is detected; the catch turns it into addNewPackage.
        VersionedPackage prev = previous.getPackage(pkgId);
        for (ModuleInstance mi : pkg.getModuleInstances()) {
          // A module instance id absent from the previous package is reported as a new instance.
          ModuleInstance oldModule = prev.getModuleInstance(mi.getId(), false);
          if (oldModule == null) {
            changes.addNewInstance(pkgId, mi);
          }
        }
      } catch (NoSuchElementException e) {
        changes.addNewPackage(pkg);
      }
    });

    for (OrgChange org : changes.getOrgChanges()) {
      Collection<String> moduleNames = getModuleNames(org.org);
      // The org keeps the full module names, while fetching below uses the folded names for the
      // one org that tweakIcapi handles.
      org.setModuleNames(moduleNames);
      if (org.org.equals("com.dorsavia.fmk-core")) {
        moduleNames = ChangeUtil.tweakIcapi(moduleNames);
      }
      VCProject project = resolver.getProject(org.org);
      // A missing project leaves the org in the result with an error, and processing moves on to
      // the next org.
      if (project == null) {
        log.info("Ignoring %s", org);
        org.setError("Project URL not found");
        continue;
      }

      int step = 0;
      for (String name : moduleNames) {
        act.step(step++, moduleNames.size(), "Fetching changes in " + name);
        org.fetchModuleChanges(project, name);
      }
    }

    DistReleaseNote notes = new DistReleaseNote(changes, null);
    // Extraction reads the fetched module versions, so it runs only after every org's changes have
    // been fetched.
    notes.extractReleaseNotes();
    return notes;
  }

  private Map<String, String> getOrgMap(Stream<Dependency> deps) {
    // The merge function keeps the first revision when an org occurs more than once; the stream
    // comes from a HashSet, so with several revisions of one org the one kept does not follow
    // package order.
    return deps.collect(
        Collectors.toMap(Dependency::getOrg, Dependency::getRevision, (a, b) -> a));
  }

  private Stream<Dependency> getComputedDeps(Distribution dist) {
    // A set of locked module dependencies, so a module used by several packages is looked up once.
    HashSet<Dependency> modules = new HashSet<>();

    getPackages(dist).flatMap(p -> p.getModuleInstances().stream()).forEach(mi -> {
      // Each module instance contributes its own locked dependency and, when present, its adapter
      // dependency locked in the context of its package.
      modules.add(LockUtil.lockVersions(dist, mi));
      Dependency ad = mi.getAdapterDependency();
      if (ad != null) {
        modules.add(LockUtil.lockVersions(dist, mi.getPackageId(), ad));
      }
    });

    return modules.stream().flatMap(m -> {
      // Computed dependencies are read from the distribution's directory; a module without them
      // aborts the whole note with IllegalStateException.
      ComputedDeps computedDeps = DistribUtil.getComputedDeps(dist.getDir(), m);
      if (computedDeps == null) {
        throw new IllegalStateException(
            "Dependency for module " + m + " not correctly resolved in " + dist);
      }

      return computedDeps.getDeps().stream();
    });
  }

  /**
   * Maps each rule the customer accepts to its versioned package; the stream is lazy, so each call
   * reads the repository again.
   */
  private Stream<VersionedPackage> getPackages(Distribution dist) {
    return dist
        .getPackageRules()
        .stream()
        .filter(this::isPackageIncluded)
        .map(r -> repo.getVersionedPackage(r));
  }

  private boolean isPackageIncluded(PackageRule pkg) {
    // Without a customer distribution every package is included.
    return customerDistrib == null || customerDistrib.acceptsPackage(pkg.getPackageId());
  }

  /**
   * Collects the distinct names of dependencies belonging to org across all included modules of
   * the new distribution; a module without computed deps throws IllegalStateException.
   */
  private Collection<String> getModuleNames(String org) {
    HashSet<String> res = new HashSet<>();
    getPackages(dist).forEach(pkg -> {
      // The guards skip building the debug output when debug logging is off.
      if (log.isDebugEnabled()) {
        log.debug(pkg);
      }

      for (ModuleInstance mi : pkg.getModuleInstances()) {
        if (log.isDebugEnabled()) {
          log.debug(mi);
        }
        ComputedDeps cdeps = dist.getComputedDeps(mi);
        if (cdeps == null) {
          throw new IllegalStateException("Computed deps not found for " + mi);
        }

        Collection<Dependency> deps = cdeps.getDeps();
        if (log.isDebugEnabled()) {
          log.debug(deps);
        }

        deps.stream().filter(d -> d.getOrg().equals(org)).forEach(d -> res.add(d.getName()));
      }
    });
    return res;
  }

  public void setActivity(ActivityManager act) {
    this.act = act;
  }
}
