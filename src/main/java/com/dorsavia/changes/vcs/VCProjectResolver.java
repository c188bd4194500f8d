package com.dorsavia.changes.vcs;

/**
 * Finds a specific VC Project by the full organization name (i.e. root package name).
 */
public interface VCProjectResolver {
	VCProject getProject(String org);
}
