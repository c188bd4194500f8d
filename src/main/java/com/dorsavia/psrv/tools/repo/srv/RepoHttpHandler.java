/*
 * Exposes a ToolsRepo over HTTP: listing, deleting and uploading tool archives, and serving the
 * latest or a chosen archive for download. Delete and upload return the tool's refreshed archive
 * list by calling getAllArchives after the change. An archive's version is taken to be the name of
 * the directory that holds the archive file. The system defaults to the repository's local system
 * when the request gives none. Uploads are first written into tmpDir, then handed to the
 * repository to install.
 */
package com.dorsavia.psrv.tools.repo.srv;

import com.dorsavia.io.Files;
import com.dorsavia.launchutils.DownloadMeta;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.tools.repo.ArchiveInfo;
import com.dorsavia.psrv.tools.repo.ToolsRepo;

import flak.HttpException;
import flak.Query;
import flak.Request;
import flak.Response;
import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.LoginNotRequired;
import flak.login.WithPermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

public class RepoHttpHandler {
  private static final Log log = Logging.get(RepoHttpHandler.class);
  private final ToolsRepo repo;
  private final File tmpDir;

  public RepoHttpHandler(ToolsRepo repo, File tmpDir) {
    this.repo = repo;
    this.tmpDir = tmpDir;
  }

  @Route("/api/tools/archive/list/:tool")
  @JSON
  public List<ArchiveInfo> getAllArchives(String tool) {
    return repo.listArchives(tool);
  }

  @Route("/api/tools/archive")
  @Delete
  @JSON
  @WithPermission("CONFIG_PSRV")
  public List<ArchiveInfo> deleteArchive(ArchiveInfo info) throws IOException {
    repo.deleteArchive(info);
    return getAllArchives(info.getTool());
  }

  @Route("/api/tools/uploadArchive")
  @Post
  @JSON
  @WithPermission("CONFIG_PSRV")
  public List<ArchiveInfo> uploadArchive(Request request) throws IOException {
    String name = request.getQuery().get("name");
    // keep only the file name so the upload stays inside tmpDir
    File file = new File(tmpDir, new File(name).getName());
    // The whole request body is written to the temp file before installArchive reads it. The tool
    // whose list is returned comes from the installed archive's info, not from the request.
    Files.pipe(request.getInputStream(), new FileOutputStream(file));
    ArchiveInfo info = repo.installArchive(file);
    return getAllArchives(info.getTool());
  }

  @LoginNotRequired
  @Route("/api/tools/archive/latestVersion/:tool")
  public String getLatestVersion(String tool, Query query, Response response) throws IOException {
    String system = query.get("system", repo.getLocalSystem());
    // Returns the version as plain text; an archive at .../1.4.2/tool.zip yields "1.4.2".
    return repo.getLatestArchive(tool, system).toFile().getParentFile().getName();
  }

  @LoginNotRequired
  @Route("/api/tools/archive/:tool")
  public InputStream getArchive(String tool, Query query, Response response) throws IOException {
    String system = query.get("system", repo.getLocalSystem());
    String version = query.get("version");
    Path archive;
    // Without a version query parameter the latest archive is served. Any failure in either lookup
    // is logged and reported as a 404 carrying the exception text.
    try {
      archive = version == null
          ? repo.getLatestArchive(tool, system)
          : repo.resolveArchive(tool, system, version);
    } catch (Exception e) {
      log.warn(e);
      throw new HttpException(404, e.toString());
    }
    // Version is overwritten with the directory name, so the header carries the resolved version
    // even when the latest archive was requested.
    version = archive.toFile().getParentFile().getName();
    response.addHeader(
        "content-disposition",
        "attachment; filename=\"" + archive.toFile().getName() + "\"");
    response.addHeader(DownloadMeta.Key.TOOL_NAME.getHttpHeader(), tool);
    response.addHeader(DownloadMeta.Key.TOOL_VERSION.getHttpHeader(), version);
    return new FileInputStream(archive.toFile());
  }
}
