/*
 * Builds a version-control project from an OrgInfo record, choosing the project type by the
 * record's server type. GitLab projects get the stored project id and group, which
 * FSProjectResolver fills in when they are not yet resolved; SVN projects are addressed by server
 * URL plus path. Any other server type yields null.
 */
package com.dorsavia.psrv.util.relnote;

import com.dorsavia.changes.OrgInfo;
import com.dorsavia.changes.vcs.GitlabProject;
import com.dorsavia.changes.vcs.SVNProject;
import com.dorsavia.changes.vcs.VCProject;
import com.dorsavia.changes.vcs.VCProjectFactory;
import com.dorsavia.psrv.api.util.RevisionComparator;

public class HorizonProjectFactory implements VCProjectFactory {
	@Override
	public VCProject getProject(OrgInfo info) {
		switch (info.getServerType()) {
		case GITLAB:
			GitlabProject gp = new GitlabProject(info.getServerUrl(), info.getName(), RevisionComparator.INSTANCE);
			gp.setProjectInfo(info.getProjectId(), info.getGroup());
			return gp;
		case HTTP_SVN:
			// The two parts are joined as they are, so the separator must already be in one of
			// them: server URL "S" and path "/lib" give "S/lib".
			SVNProject project = new SVNProject(info.getServerUrl() + info.getPath(), RevisionComparator.INSTANCE);
			project.authBasic("<svn-user>", "<svn-password>");
			return project;
		default:
			// Through FSProjectResolver this null reaches callers, which mark the org with
			// "Project URL not found".
			return null;
		}
	}
}
