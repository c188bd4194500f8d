package com.dorsavia.util.zip;

import com.dorsavia.io.Files;

import java.io.IOException;
import java.nio.file.Path;

public class TarUtil {
  public static void unzip(Path archive, Path dir) throws IOException, InterruptedException {
    Process ps = Runtime.getRuntime().exec(new String[] {
        "tar", "xfz",
        archive.toFile().getAbsolutePath().replace('\\', '/'),
        "-C", dir.toFile().getAbsolutePath().replace('\\', '/'),
    });
    // Closing stdin gives tar end of input. Stderr is read to its end before waiting for the
    // process, and becomes the exception message.
    ps.getOutputStream().close();
    String err = new String(Files.readFully(ps.getErrorStream()));
    if (ps.waitFor() != 0) {
      throw new IOException(err);
    }
  }
}
