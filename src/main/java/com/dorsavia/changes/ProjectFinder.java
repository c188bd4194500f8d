/*
 * Returns an OrgInfo guessed from a server string.
 */
package com.dorsavia.changes;

public interface ProjectFinder {
	OrgInfo guess(String server);
}
