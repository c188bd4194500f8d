/*
 * Parses Azul Zulu and Zing JDK archive file names into ArchiveInfo, mapping the platform part to
 * os-arch system names. It also picks a stored JDK version that matches a major version.
 */
package com.dorsavia.psrv.tools.repo;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDKUtil {

  /**
   * For zulu11.35-jdk11.0.5-linux_x64.tar.gz, group 2 is 11.0.5 and group 3 is linux_x64.
   */
  private static final Pattern AZUL_JDK_PATTERN =
          Pattern.compile("(?:zulu|zing)(\\d.*)-jdk([\\d.\\-\\w]+)-((?:win|lin|mac).*_.*64)\\.(zip|tar\\.gz)");

  public static ArchiveInfo parseArchiveName(File file) {
    return parseArchiveName(file.getName(), file);
  }

  public static ArchiveInfo parseArchiveName(String name, File file) {

    if (name.startsWith("zulu") || name.startsWith("zing")) {
      final Matcher matcher = AZUL_JDK_PATTERN.matcher(name);
      if (matcher.matches()) {
        return new ArchiveInfo("jdk", zuluSystem(matcher.group(3)), matcher.group(2), file);
      }
    }

    throw new IllegalArgumentException("Unrecognized archive name: " + name);
  }

  /**
   * Splits at the last underscore: linux_x64 becomes linux-x64 and win_x64 becomes windows-x64,
   * while any other OS part, such as macosx, is kept lowercased.
   */
  private static String zuluSystem(String sys) {
    int split = sys.lastIndexOf('_');
    if (split < 0) {
      throw new IllegalArgumentException("Unrecognized system: " + sys);
    }
    String osRaw = sys.substring(0, split).toLowerCase();
    String os = osRaw;
    if (osRaw.contains("win")) {
      os = "windows";
    }
    if (osRaw.contains("linux")) {
      os = "linux";
    }
    String arch = sys.substring(split + 1);
    return os + "-" + arch;
  }

  public static String getCompatibleJDK(ToolsRepo tools, String system, int jdkVersion) {
    // The required dot stops 11 from matching 110.2; any matching version stored for the system is
    // returned, or an empty string when there is none.
    final Pattern pattern = Pattern.compile(jdkVersion + "(\\..*)");
    return tools.listArchives("jdk").stream()
            .filter(j -> system.equals(j.getSystem()))
            .map(ArchiveInfo::getVersion).filter(v -> pattern.matcher(v).matches())
            .findAny().orElse("");
  }
}
