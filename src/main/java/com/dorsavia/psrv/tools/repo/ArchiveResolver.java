/*
 * Supplies a local path to a tool archive for a version and system.
 */
package com.dorsavia.psrv.tools.repo;

import java.nio.file.Path;

public interface ArchiveResolver {
  Path downloadArchive(String tool, String version, String system);
}
