/*
 * Package-private shorthands that forward straight to Files.safeFile and Files.deleteRecursively.
 */
package com.dorsavia.event;

import com.dorsavia.io.Files;

import java.io.File;
import java.io.IOException;

final class Util {
  private Util() {
  }

  static String safeFile(String file) {
    return Files.safeFile(file);
  }

  static void deleteRecursively(File file) throws IOException {
    Files.deleteRecursively(file);
  }
}
