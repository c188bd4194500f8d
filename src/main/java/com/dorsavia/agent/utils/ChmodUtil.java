/*
 * Gives a file owner-execute permission when the platform's file separator is a slash, leaving the
 * other permission bits unchanged; on other platforms it does nothing.
 */
package com.dorsavia.agent.utils;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class ChmodUtil {
  private final static Log log = Logging.get(ChmodUtil.class);

  public static void ensureExecutable(Path file) {
    if (File.separator.equals("/")) {
      try {
        Set<PosixFilePermission> perms = Files.getPosixFilePermissions(file);
        if (!perms.contains(PosixFilePermission.OWNER_EXECUTE)) {
          log.info("Adding execute permission to " + file);
          // Copies the current permissions into a new set, so the existing bits are kept when the
          // whole set is written back.
          Set<PosixFilePermission> set = new HashSet<>(perms);
          set.add(PosixFilePermission.OWNER_EXECUTE);
          Files.setPosixFilePermissions(file, set);
        }
      } catch (IOException e) {
        // Read or write failures are only logged, so the caller carries on even if the file stays
        // non-executable.
        log.error(e);
      }
    }
  }
}
