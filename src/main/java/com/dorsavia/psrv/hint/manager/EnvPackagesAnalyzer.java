/*
 * Raises or clears hints for packages that an installed package requires or recommends but that no
 * installed package provides. Installed groups, enabled or not, are resolved to versioned packages
 * from the repository, and those with a non-null requires list are checked against both lists. A
 * requirement is met by a package whose id equals it or whose package class matches it ignoring
 * case. For an unmet requirement, the hint names the latest repository packages that would provide
 * it.
 */
package com.dorsavia.psrv.hint.manager;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.hint.hints.RequiredPackageMissing;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.hint.tool.HintManager;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.fs.FSRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class EnvPackagesAnalyzer implements HintManager {
  private final Environment env;
  private final FSRepository repo;
  private HintListManager list;

  public EnvPackagesAnalyzer(ProcessServer srv) {
    this.repo = srv.getRepository();
    this.env = srv.getEnvironment();
  }

  @Override
  public void compute(HintListManager list) {
    this.list = list;
    analyzePackages();
  }

  private void analyzePackages() {
    Collection<VersionedPackage> installed = env.getInstalledPackages().stream()
        .map(p -> repo.getPackage(p.getPackageId()).getVersion(p.getVersion()))
        .collect(Collectors.toList());
    installed.stream()
        .filter(p -> p.getRequires() != null)
        .forEach(p -> checkMissingPackages(p, installed));
  }

  private void checkMissingPackages(VersionedPackage r, Collection<VersionedPackage> installed) {
    // Requirements are checked as strict and recommendations as non-strict.
    checkMissingPackages(r, r.getRequires(), true, installed);
    checkMissingPackages(r, r.getRecommends(), false, installed);
  }

  private void checkMissingPackages(VersionedPackage r, String[] required, boolean strictly, Collection<VersionedPackage> installed) {
    Stream.of(required).forEach(req -> checkOneMissingPackage(r, req, strictly, installed));
  }

  private void checkOneMissingPackage(VersionedPackage r, String required, boolean strictly, Collection<VersionedPackage> installed) {
    // The hint is built with empty candidates; the candidates are looked up only when it is
    // actually added.
    RequiredPackageMissing hint = new RequiredPackageMissing(r.getPackageId(), required, strictly, Collections.emptyList());
    // A null entry counts as met.
    if (required == null || installed.stream().anyMatch(p -> provides(p, required))) {
      list.removeHint(hint);
    } else {
      hint.setCandidates(getCandidates(required));
      list.addHint(hint);
    }
  }

  private static boolean provides(VersionedPackage p, String required) {
    // E.g. required "db" is met by package id "db" or by a package whose class is "DB".
    return p.getPackageId().equals(required) || required.equalsIgnoreCase(p.getPackageClass());
  }

  private Collection<String> getCandidates(String required) {
    // Only the latest version of each repository package is considered; packages without one are
    // skipped.
    return repo.getPackages().stream()
        .map(RepoPackage::getLatestPackage)
        .filter(p -> p != null && provides(p, required))
        .map(VersionedPackage::getPackageId)
        .collect(Collectors.toList());
  }
}
