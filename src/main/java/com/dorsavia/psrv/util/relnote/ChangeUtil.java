/*
 * Fetches per-module version-control changes for one org and records them in a DistChanges.
 * getOrgChange registers the org change first, so it appears in the result even when its project
 * cannot be resolved, then walks the project's modules while reporting progress to the activity
 * manager. tweakIcapi folds the icapi-prefixed modules of one specific org into a single name.
 */
package com.dorsavia.psrv.util.relnote;

import com.dorsavia.changes.OrgChange;
import com.dorsavia.changes.vcs.VCProject;
import com.dorsavia.changes.vcs.VCProjectResolver;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.util.Collection;
import java.util.stream.Collectors;

public class ChangeUtil {
	public static OrgChange getOrgChange(String org, String version, String orig, ActivityManager act, VCProjectResolver resolver, DistChanges changes) {
		OrgChange oc = changes.addOrgChange(org, version, orig);
		VCProject project = resolver.getProject(org);
		if (project != null) {
			Collection<String> moduleNames = project.getModuleNames();
			// For this org the module list is collapsed so all icapi variants are fetched once,
			// under the name "icapi".
			if (org.equals("com.dorsavia.fmk-core")) {
				moduleNames = tweakIcapi(moduleNames);
			}
			int step = 0;
			for (String name : moduleNames) {
				// The total passed is the size after folding, so progress runs from 0 to n-1 over
				// the names actually fetched.
				act.step(step++, moduleNames.size(), "Fetching changes in " + name);
				oc.fetchModuleChanges(project, name);
			}
		} else {
			// The org change stays registered, carrying this error, rather than being removed.
			oc.setError("Project URL not found");
		}
		return oc;
	}

	/**
	 * Example: ["icapi-a", "icapi-b", "web"] becomes the set {"icapi", "web"}; duplicates collapse
	 * and the result carries no order.
	 */
	static Collection<String> tweakIcapi(Collection<String> modules) {
		return modules.stream().map(m -> {
			if (m.startsWith("icapi-")) {
				return "icapi";
			} else {
				return m;
			}

		}).collect(Collectors.toSet());
	}
}
