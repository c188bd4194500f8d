/*
 * Gathers the modules and dependencies of a distribution's packages that the customer accepts,
 * then writes each jar dependency into an archive through a file consumer. setDistribution must
 * run before zipDeps. It resolves the distribution and adds each accepted package's module and
 * adapter instances to the shared modules set, along with their version-locked dependencies to
 * deps. It then locks and resolves those modules and adds their computed dependencies. zipDeps
 * reduces the dependencies with DepManager.keepLatestVersions, finds each jar in the local Ivy
 * cache, passes each one found to the consumer as name plus ".jar", and fails if any is missing.
 */
package com.dorsavia.psrv.http.export;

import com.dorsavia.fmk2.util.ThrowingBiConsumer;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.depman.DepManager;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ZipExportHelper {
  private static final Log log = Logging.get(ZipExportHelper.class);

  private final ProcessServer srv;
  private final FSRepository repo;
  private final CustomerDistrib customer;
  private final ActivityManager act;
  /**
   * Called with the archive entry name and the local file path, once for each jar found in the
   * local Ivy cache.
   */
  private final ThrowingBiConsumer<String, Path> fileConsumer;
  /**
   * deps and modules only grow; nothing clears them, so a second setDistribution call adds to what
   * the first one collected.
   */
  private final DepsCollection deps = new DepsCollection();
  private final Set<VersionedModule> modules = new HashSet<VersionedModule>();

  public ZipExportHelper(ProcessServer srv, CustomerDistrib customerDistrib, ActivityManager act,
      ThrowingBiConsumer<String, Path> fileConsumer) {
    this.srv = srv;
    this.repo = srv.getRepository();
    // Required here because setDistribution filters package rules through the customer, so a null
    // fails at construction rather than mid-export.
    this.customer = Objects.requireNonNull(customerDistrib, "customerDistrib cannot be null");
    this.act = act;
    this.fileConsumer = fileConsumer;
  }

  public void setDistribution(Distribution dis) {
    // Resolution uses ActivityManager.DUMMY rather than act, and runs before the rules are
    // filtered and mapped to versioned packages.
    srv.modResolver.ensureProperlyResolved(ActivityManager.DUMMY, dis.getPackages(), dis);

    addPackages(dis, dis.getPackageRules()
        .stream()
        .filter(p -> customer.acceptsPackage(p.getPackageId()))
        .map(repo::getVersionedPackage)
        .collect(Collectors.toList()));

    // Must come after addPackages, since it reads the modules set that addInstance fills.
    collectDeps(dis);
  }

  void collectDeps(Distribution dis) {
    // Only the returned locked set is scanned, resolved and used for computed dependencies; the
    // raw modules set is not used past this point.
    Set<VersionedModule> locked = srv.getDepManager().applyVersionLockToModules(dis, modules);
    for (VersionedModule mod : locked) {
      srv.modResolver.scanIfNeeded(mod.asDependency());
    }
    // Each locked module is scanned first, then the whole set is resolved against the distribution
    // before its computed dependencies are read.
    srv.modResolver.ensureVersionedModuleProperlyResolved(ActivityManager.DUMMY, locked, dis);

    for (VersionedModule mod : locked) {
      deps.add(DepManager.getComputedDeps(mod, dis));
    }
  }

  private void addPackages(Distribution dis, List<VersionedPackage> packages) {
    for (VersionedPackage vp : packages) {
      act.progress("Adding package %s", vp.getName());

      for (RepoInstance m : vp.getModuleInstances(dis))
        addInstance(m, vp, dis);
    }
  }

  private void addInstance(RepoInstance instance, VersionedPackage vp, Distribution dis) {
    // The module dependency is version-locked for this package within the distribution. If the
    // repository lacks it, it is scanned first so that getModule can find it.
    Dependency modDep = LockUtil.lockVersions(dis, vp.getPackageId(), instance.getModuleDependency());
    if (!repo.modules().hasModule(modDep)) {
      srv.modResolver.scanModule(modDep);
    }

    VersionedModule module = repo.modules().getModule(modDep);
    modules.add(module);

    // A null adapter dependency means the instance has none. When present, it is looked up as
    // given, without the version lock.
    Dependency adDep = instance.getAdapterDependency();
    if (adDep != null) {
      if (!repo.modules().hasModule(adDep)) {
        srv.modResolver.scanModule(adDep);
      }
      modules.add(repo.modules().getModule(adDep));
    }

    // The instance's own dependencies are locked the same way as its module before being added.
    deps.add(LockUtil.lockVersions(dis, vp.getPackageId(), instance.getDependencies()));
  }

  public void zipDeps(ActivityManager act, Distribution dis) throws Exception {
    // Only entries whose path ends in ".jar" are archived; every other entry only produces a
    // progress message.
    Collection<Dependency> dependencies = DepManager.keepLatestVersions(deps.getDeps());
    ArrayList<Path> missingFiles = new ArrayList<>();
    for (Dependency dep : dependencies) {
      act.progress("Adding to archive: %s", dep.getPath());

      if (dep.getPath().endsWith(".jar")) {
        Path jarInLocalIvy = srv.modResolver.findJarInLocalIvy(dep, true);
        // A jar that is absent is recorded rather than thrown on, so one error can list every
        // missing path; jars already found have been passed to the consumer by then.
        if (Files.isRegularFile(jarInLocalIvy)) {
          fileConsumer.accept(dep.getName() + ".jar", jarInLocalIvy);
        }
        else {
          missingFiles.add(jarInLocalIvy);
        }
      }
    }

    // Reports the count to the activity and throws with the full list of local paths.
    if (!missingFiles.isEmpty()) {
      act.reject("Missing %d files from zip after resolution.", missingFiles.size());
      throw new RuntimeException("Missing files from zip after resolution: " + missingFiles);
    }
  }

}
