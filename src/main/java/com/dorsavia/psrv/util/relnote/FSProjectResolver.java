/*
 * Resolves an org to a version-control project using org records kept in a file-system collection,
 * and tracks which record directories it changed so they can be committed afterwards. getProject
 * reads the stored OrgInfo, falls back to the project finder's guess and stores it, builds the
 * project through the factory, and for GitLab projects sets the access token and writes back the
 * resolved project id and group. Callers run getProject as often as needed and then commit, which
 * commits the touched directories together and resets the set.
 */
package com.dorsavia.psrv.util.relnote;

import com.dorsavia.changes.CH;
import com.dorsavia.changes.OrgInfo;
import com.dorsavia.changes.ProjectFinder;
import com.dorsavia.changes.impl.HorizonProjectFinder;
import com.dorsavia.changes.vcs.GitlabProject;
import com.dorsavia.changes.vcs.VCProject;
import com.dorsavia.changes.vcs.VCProjectFactory;
import com.dorsavia.changes.vcs.VCProjectResolver;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.repo.fs.FS;
import com.dorsavia.psrv.util.vcs.GitTool;

import java.io.File;
import java.util.HashSet;

public class FSProjectResolver implements VCProjectResolver {
	private static final Log log = Logging.get(FSProjectResolver.class);

	private final FSCollectionIfc<OrgInfo> orgInfos;
	/**
	 * Used only to read the GitLab token from the server configuration on each lookup.
	 */
	private ProcessServer srv;

	/**
	 * Directories of OrgInfo records added or updated since the last commit; being a set, repeated
	 * changes to one record commit its directory once.
	 */
	private final HashSet<File> modified = new HashSet<>();
	/**
	 * Defaults that the setters replace; set them before the first getProject call so all lookups
	 * use the same finder and factory.
	 */
	private ProjectFinder projectFinder = new HorizonProjectFinder();
	private VCProjectFactory projectFactory = new HorizonProjectFactory();

	public FSProjectResolver(FS fs, File dir, ProcessServer srv) {
		orgInfos = fs.orgInfo(dir);
		this.srv = srv;
	}

	public void setProjectFinder(ProjectFinder projectFinder) {
		this.projectFinder = projectFinder;
	}

	public void setProjectFactory(VCProjectFactory projectFactory) {
		this.projectFactory = projectFactory;
	}

	@Override
	public VCProject getProject(String org) {
		OrgInfo orgInfo = orgInfos.get(org, false);
		if (orgInfo == null) {
			// Unknown org: the guessed record is stored and then read back from the collection, so
			// the OrgInfo used from here on is the stored one.
			orgInfo = projectFinder.guess(org);
			if (orgInfo == null) {
				// Returning null lets callers mark the org with "Project URL not found".
				log.error("Don't know how to resolve %s", org);
				return null;
			}
			orgInfos.add(orgInfo.getOrg(), orgInfo);
			orgInfo = orgInfos.get(org);
			modified.add(orgInfo.getDir());
		}

		VCProject project = projectFactory.getProject(orgInfo);
		if (project instanceof GitlabProject) {
			GitlabProject gp = (GitlabProject) project;
			// The token is required for every GitLab project, even one already fully resolved, and
			// a missing token aborts with IllegalStateException instead of returning null.
			String token = Settings.GITLAB_TOKEN.get(srv.opt.getConfig());
			if (token == null) {
				throw new IllegalStateException("Gitlab token not set in Repository settings.");
			}

			gp.setAccessToken(token);
			// The project id and group found by resolve() are written back to the stored record,
			// and its directory is queued for the next commit.
			if (!gp.isFullyResolved()) {
				gp.resolve();
				Config cfg = Configs.fill(orgInfo.asConfig(), CH.OrgInfo.PROJECT_ID, gp.getProjectId(), CH.OrgInfo.GROUP, gp.getGroup());
				orgInfos.addOrUpdate(org, cfg);
				modified.add(orgInfo.getDir());
			}
		}
		return project;
	}

	/**
	 * Does nothing when no record changed; the set is cleared only after commitFiles returns, so a
	 * commit that throws leaves the directories queued.
	 */
	public void commit(GitTool gt) {
		if (!modified.isEmpty()) {
			gt.commitFiles(modified, "Updating project info");
			modified.clear();
		}
	}
}
