package com.dorsavia.changes.vcs;

import com.dorsavia.changes.OrgInfo;

/**
 * Factory creating a VCProject based on the OrgInfo object containing repository information.
 */
public interface VCProjectFactory {
	VCProject getProject(OrgInfo orgInfo);
}
