/*
 * Exposes a GitTool instance through gt().
 */
package com.dorsavia.psrv.util.vcs;

public interface HasGitTool {

	GitTool gt();
}
