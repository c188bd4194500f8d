package com.dorsavia.util.zip;

import java.nio.file.Path;

public class SandBoxedFiles {
  /**
   * Return the requested file as a path, if it can be opened under the supplied sandbox path.
   *
   * @param sandboxPath the sandbox path under which to access the file
   * @param file the file to access, relative to the sandbox
   * @return the path to the requested file as a {@link Path}
   */
  public static Path safeAccess(Path sandboxPath, String file) {
    // normalize() removes ".." before the element-wise prefix check. A file such as "../x", or an
    // absolute path outside the sandbox, is rejected.
    final Path normalizedSandboxPath = sandboxPath.toAbsolutePath().normalize();
    final Path resolvedPath = normalizedSandboxPath.resolve(file).toAbsolutePath().normalize();
    if (!resolvedPath.startsWith(normalizedSandboxPath)) {
      throw new IllegalArgumentException("Invalid path: " + file);
    }
    return resolvedPath;
  }
}
