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
    // Removals are written before additions.
    files.getDeletedFiles().forEach(path -> out.append(command).append(" removeFile ").append(path).append("\n"));
    files.getUpdatedFiles().forEach(this::updateFile);
  }

  private void updateFile(String path, Path file) {
    out.append(command).append(" addFile ").append(path);
    // large files go into the zip, small ones are inlined
    if (file.toFile().length() > options.maxInlineFileSize) {
      String entry = filePrefix + file.toFile().getName();
      try {
        zip.addFile(entry, file);
      } catch (IOException e) {
        // A zip failure is rethrown unchecked and aborts generation.
        throw ExceptUtils.rethrow(e);
      }
      out.append(" -file ").append(entry).append("\n");
    } else {
      out.append(" << EOF\n");
      try {
        // Lines are read as UTF-8 and rewritten with \n endings. A read failure is only logged,
        // and the heredoc is still closed, leaving it empty.
        Files.readAllLines(file, StandardCharsets.UTF_8).forEach(line -> out.append(line).append('\n'));
      } catch (IOException e) {
        log.error(e);
      }
      out.append("EOF\n");
    }
  }
}
