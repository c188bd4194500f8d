/*
 * Turns LogLevels into properties-file bytes: one logger.<name>=<level> line per entry, or a
 * single comment line when no levels are set.
 */
package com.dorsavia.psrv.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.LogLevels;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.jetbrains.annotations.Nullable;

public class LoggingUtil
{
  private static final Log log = Logging.get(LoggingUtil.class);

  public static byte[] toLoggingProperties(LogLevels logLevels)
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
    PrintStream p = new PrintStream(out);
    if (logLevels.isEmpty()) {
      p.println("# No loggers are configured at the moment");
    } else {
      logLevels.getLevels().forEach((name, level) -> {
        // Colons, semicolons and spaces are escaped with a backslash so that the whole name stays
        // one key. For example, "a b:c" becomes "a\ b\:c".
        String sanitizedName = name.replace(":", "\\:").replace(";", "\\;").replace(" ", "\\ ");
        p.printf("logger.%s=%s\n", sanitizedName, normalizeLevel(level));
      });
    }
    return out.toByteArray();
  }

  @Nullable
  public static String normalizeLevel(String level)
  {
    // The level is upper-cased first, so "true" becomes "DEBUG", "false" becomes null and "info"
    // becomes "INFO". A null input is returned unchanged.
    if(level != null){
      level = level.toUpperCase();
      if("TRUE".equals(level)){
        level = "DEBUG";
      }else if("FALSE".equals(level)){
        level = null;
      }
    }
    return level;
  }
}
