/*
 * Downloads the files named in a launch's extra classpath into a local directory and builds JVM
 * flags that point at that directory. prepareExtraClasspath keeps a manifest.properties file in
 * that directory, mapping each file name to its expected SHA-1, and skips files that are already
 * present with a matching checksum. loadManifest and storeManifest read and write that file and
 * log failures instead of throwing. getVMFlags returns flags only when the same extra classpath is
 * non-empty.
 */
package com.dorsavia.agent.utils;

import com.dorsavia.launchutils.DownloadSource;
import com.dorsavia.launchutils.LaunchInfo;
import com.dorsavia.launchutils.ProgressInfo;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

public class ExtraLibUtil {
  public static final String EXTRA_CONF = "extra";
  private static final Log log = Logging.get(ExtraLibUtil.class);
  
  public static List<Path> prepareExtraClasspath(LaunchInfo info, Path extraLibDir, String urlBase, DownloadSource source, Consumer<ProgressInfo> infoConsumer) throws IOException {
    List<String> elems = getExtraClasspath(info);
    if (elems.isEmpty()) {
      return Collections.emptyList();
    }
    log.info("Downloading jars from "+urlBase);
    ArrayList<Path> paths = new ArrayList<>();
    Properties manifest = new Properties();
    Path manifestPath = extraLibDir.resolve("manifest.properties");
    loadManifest(manifest, manifestPath);
    int total = elems.size();
    boolean manifestChanged = false;
    for (int i = 0; i < elems.size(); i++) {
      String elem = elems.get(i);      
      if (elem.isEmpty())
        continue;
      File localJar = extraLibDir.resolve(elem).toFile();
      // The manifest is keyed by file name only, so two elements with the same name in different
      // subdirectories share one entry.
      String localChecksum = manifest.getProperty(localJar.getName(), "");
      String expectedSha = info.getSHA1(localJar);
      // A file is reused only when it exists and its recorded checksum equals the expected one,
      // ignoring case. A missing manifest entry reads as an empty string and forces a download.
      if (localJar.exists() && localChecksum.equalsIgnoreCase(expectedSha)) {
        log.debug("Using local jar "+localJar);       
      } else {
        URL url = new URL(urlBase+"/extraLibs/" + elem); 
        String msg = "Downloading " + url;
        log.debug(msg);
        if (infoConsumer != null)
          infoConsumer.accept(new ProgressInfo(total, i, msg));
        source.download(url, localJar);
        // Records the expected checksum, not one computed from the downloaded file.
        manifest.setProperty(localJar.getName(), expectedSha);
        manifestChanged = true;
      }
      // Only .jar elements go on the returned classpath. Other files are still downloaded into the
      // directory, which getVMFlags adds to java.library.path.
      if (elem.endsWith(".jar"))
        paths.add(localJar.getCanonicalFile().toPath());
      if (infoConsumer != null)
        infoConsumer.accept(new ProgressInfo(total, i, localJar.getName()));
      
    }
    // Writes the manifest once, after the loop, and only when something was downloaded.
    if (manifestChanged)
      storeManifest(manifest, manifestPath);
    return paths;
  }
  
  public static List<String> getVMFlags(LaunchInfo info, Path extLibDir) {
    if (!getExtraClasspath(info).isEmpty()) {
      String javaLibraryPath = extLibDir.toAbsolutePath().toString();
      String fullPath = javaLibraryPath;
      String existingLibraryPath=System.getProperty("java.library.path");
      if (existingLibraryPath != null && !existingLibraryPath.isEmpty())
          javaLibraryPath=existingLibraryPath+File.pathSeparator+javaLibraryPath;
      return Arrays.asList("-Djava.library.path="+javaLibraryPath, "-Dalgotrader.extralib.dir="+fullPath);
    } else {
      return Collections.emptyList(); 
    }
  }
  
  private static List<String> getExtraClasspath(LaunchInfo info) {
    String classpath = info.getClasspath(EXTRA_CONF);
    if (classpath == null || classpath.isEmpty())
      return Collections.emptyList();
    return Arrays.asList(info.splitClasspath(classpath));
  }
  
 
  
  public static void loadManifest(Properties manifest, Path manifestPath) {
    if (Files.isReadable(manifestPath)) {
        try (InputStream in = Files.newInputStream(manifestPath)) {
          manifest.load(in);
       
        } catch (IOException e) {
          log.warn("Unable to read "+manifestPath);
        }
    } else {
      log.info("Nothing to read: "+manifestPath);
    }
  }
  
  public static void storeManifest(Properties manifest, Path manifestPath) {
    try (OutputStream out = Files.newOutputStream(manifestPath)) {
      manifest.store(out, "generated by psrv");
    } catch (IOException e) {
      log.error("Unable to write "+manifestPath);
    }    
  }

}
