/*
 * Writes addFile and removeFile commands for a files delta under a given command prefix. All
 * deletions come first. Then each updated file is either inlined as a heredoc of its UTF-8 lines
 * or copied into the zip under filePrefix plus its path and referenced with -file. A file goes
 * into the zip when it is larger than maxInlineFileSize bytes or cannot be read as UTF-8.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.delta.FilesDelta;
import com.dorsavia.psrv.util.delta.GenOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class FileCliGenerator implements S.CliGenerator {

  private static final Log log = Logging.get(FileCliGenerator.class);

  private final FilesDelta files;
  private final StringBuilder out;
  private final String command;
  private final Zipper zip;
  private final GenOptions options;
  private final String filePrefix;

  public FileCliGenerator(FilesDelta files, StringBuilder out, String command, Zipper zip, GenOptions options, String filePrefix) {
    this.files = files;
    this.out = out;
    this.command = command;
    this.zip = zip;
    this.options = options;
    this.filePrefix = filePrefix;
  }

  public void generate() {
    files.getDeletedFiles().forEach(path -> out.append(command).append(" removeFile ").append(path).append("\n"));
    files.getUpdatedFiles().forEach(this::updateFile);
  }

  private void updateFile(String path, Path file) {
    out.append(command).append(" addFile ").append(path);
    // large files go into the zip, small ones are inlined
    List<String> lines = file.toFile().length() > options.maxInlineFileSize ? null : readLines(file);
    if (lines == null) {
      String entry = filePrefix + path;
      try {
        zip.addFile(entry, file);
      } catch (IOException e) {
        // The zip error propagates out of generate, so no -file line is written for this file.
        throw ExceptUtils.rethrow(e);
      }
      out.append(" -file ").append(entry).append("\n");
    } else {
      out.append(" << EOF\n");
      // Each line is written with \n, so a file without a final newline gains one when inlined.
      lines.forEach(line -> out.append(line).append('\n'));
      out.append("EOF\n");
    }
  }

  /**
   * Lines are read as UTF-8 and rewritten with \n endings. A file that cannot be read so, e.g. a
   * small binary file, gives null and goes into the zip like a large one.
   */
  private static List<String> readLines(Path file) {
    try {
      return Files.readAllLines(file, StandardCharsets.UTF_8);
    } catch (IOException e) {
      log.info("Cannot inline %s, adding it to the zip: %s", file, e);
      return null;
    }
  }
}
