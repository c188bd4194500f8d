/*
 * Immutable description of one tool archive: tool, target system, version, file name and size.
 * Jackson builds it through the annotated constructor and skips unknown JSON fields. The File
 * constructor reads name and size from disk, and ToolsRepo and JDKUtil create it when listing or
 * parsing archives.
 */
package com.dorsavia.psrv.tools.repo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArchiveInfo {

  private final String tool;
  private final String system;
  private final String version;
  private final String fileName;
  private final long fileSize;

  @JsonCreator
  public ArchiveInfo(
          @JsonProperty("tool") String tool,
          @JsonProperty("system") String system,
          @JsonProperty("version") String version,
          @JsonProperty("fileName") String fileName,
          @JsonProperty("fileSize") long fileSize) {
    this.tool = tool;
    this.system = system;
    this.version = version;
    this.fileName = fileName;
    this.fileSize = fileSize;
  }

  /**
   * Name and length are read at construction time; File.length gives 0 for a file that does not
   * exist.
   */
  public ArchiveInfo(String tool, String system, String version, File archive) {
    this(tool, system, version, archive.getName(), archive.length());
  }

  public String getSystem() {
    return system;
  }

  public String getVersion() {
    return version;
  }

  public String getTool() {
    return tool;
  }

  public String getFileName() {
    return fileName;
  }

  public long getFileSize() {
    return fileSize;
  }

  @Override
  public String toString() {
    // File name and size are left out of this text.
    return "ArchiveInfo{" +
            "tool='" + tool + '\'' +
            ", system='" + system + '\'' +
            ", version='" + version + '\'' +
            '}';
  }
}
