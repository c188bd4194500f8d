/*
 * Compares the latest builds of several releases and keeps only the package rules and organisation
 * version locks whose versions differ. diff collects every key from all builds. collectAndCompare
 * then fills each key's list with one version per release, in release order, and reports whether
 * they all agreed, so keys that agree are removed.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.repo.DistribContents;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgDistribContents;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ReleaseDiffUtil {
	@NotNull public static ReleaseDiff diff(List<String> releases, DistributionInfo info, Repository repo) {
		ReleaseDiff diff = new ReleaseDiff();
		// peek runs while collect drains the stream, so every key is in place before the removeIf
		// passes below.
		List<CfgDistribContents> res = releases.stream()
			.map(r -> info.getRelease(r).getLatestBuild())
			.peek(d -> {
				d.getPackageRules().forEach(r -> diff.packages.put(r.getPackageId(), new ArrayList<>()));
				d.getVersionLocks().forEach(r -> diff.orgs.put(r.getOrg(), new ArrayList<>()));
			})
			.map(d -> new CfgDistribContents(d.asConfig(), repo))
			.collect(Collectors.toList());
		diff.packages.entrySet()
			.removeIf(e -> collectAndCompare(res, e.getValue(), d -> d.getPackageRule(e.getKey()).getVersion()));
		diff.orgs.entrySet()
			.removeIf(e -> collectAndCompare(res, e.getValue(), d -> d.getLockedVersion(e.getKey())));
		return diff;
	}

	/**
	 * Returns true only if no lookup threw and each value equals the one before it.
	 */
	private static boolean collectAndCompare(List<CfgDistribContents> list, List<String> res,
		Function<DistribContents, String> func) {
		String prev = null;
		boolean same = true;
		for (DistribContents dis : list) {
			try {
				String val = func.apply(dis);
				// A lookup that throws counts as a difference and records null; for example, 1.2,
				// 1.2 and a missing rule give [1.2, 1.2, null], and the entry is kept.
				if (prev != null && !prev.equals(val)) same = false;
				prev = val;
				res.add(val);
			} catch (Exception ignored) {
				same = false;
				res.add(null);
			}
		}
		return same;
	}
}
