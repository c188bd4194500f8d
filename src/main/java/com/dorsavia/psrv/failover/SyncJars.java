/*
 * Copies jar and module-cache files from a peer process server over peer-to-peer bus sockets. The
 * receiving side reads a saved timestamp and asks the peer for the entries changed since then. It
 * compares each entry's SHA-1 with the local file, then requests the missing or differing files in
 * chunks; each chunk arrives as a zip stream and is unpacked locally. The sending side, returned
 * by getSocketAcceptor, answers both request kinds on a new thread per socket. Wire paths carry a
 * "jars/" or "cache/" prefix that picks jarDir or moduleCache, and every path is resolved through
 * a check that keeps it inside its base directory.
 */
package com.dorsavia.psrv.failover;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.ibus.P2PSocket;
import com.dorsavia.ibus.P2PSocketAcceptor;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.launchutils.CheckSumUtil;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SyncJars
{
   /**
    * Values of the "req" field: REQ_ENTRIES asks for a SyncInfo listing, and REQ_ZIP asks for a
    * zip of the listed paths.
    */
   private static final String REQ_ZIP = "zip";
   private static final String REQ_ENTRIES = "entries";

   /**
    * Wire prefixes that resolvePath maps to a base directory; for example "jars/lib/a.jar" lands
    * in jarDir as lib/a.jar.
    */
   public static final String JARS_PREFIX = "jars/";
   public static final String CACHE_PREFIX = "cache/";

   /**
    * One file offered by the sender: a prefixed, slash-separated path and its SHA-1, or "unknown"
    * if the sender could not compute it.
    */
   public static class Entry
   {
      public final String path;
      public final String sha1;

      @JsonCreator
      public Entry(@JsonProperty("path") String path, @JsonProperty("sha1") String sha1)
      {
         this.path = path;
         this.sha1 = sha1;
      }

      public Entry(String prefix, Path path, String sha1)
      {
         // Separators are normalized to '/' so both peers agree on names; prefix "jars/" with a
         // relative path lib\a.jar gives "jars/lib/a.jar".
         this(prefix + path.toString().replace(File.separatorChar, '/'), sha1);
      }

      public URL toURL(String baseUrl) throws MalformedURLException
      {
         return new URL(baseUrl + "/" + JARS_PREFIX + path);
      }
   }

   /**
    * Reply to REQ_ENTRIES: the files changed since the requested time, plus the newest
    * modification time among them, or 0 when none qualified.
    */
   public static class SyncInfo
   {
      public final List<Entry> entries;
      public final long timestamp;

      @JsonCreator
      public SyncInfo(@JsonProperty("entries") List<Entry> infos, @JsonProperty("timestamp") long timestamp)
      {
         this.entries = infos;
         this.timestamp = timestamp;
      }
   }

   private static final Log log = Logging.get(SyncJars.class);

   /**
    * Unprefixed name, so resolvePath places this timestamp file directly in jarDir.
    */
   private static final String LAST_MODIFIED = "lastModified";

   private final Path jarDir;
   private final Path moduleCache;
   /**
    * Prefix-to-directory table; the sender walks each directory in it to build its listing.
    */
   private final Map<String, Path> mapping;

   public SyncJars(ProcessServer srv)
   {
      this(srv.opt.getPsrvJarCache().toPath(), srv.getModuleCache().getModuleDir().toPath());
   }

   public SyncJars(Path jarDir, Path moduleCache)
   {
      this.jarDir = jarDir;
      this.moduleCache = moduleCache;
      mapping = (Map<String, Path>) (Map) Maps.mapify(JARS_PREFIX, jarDir,
            CACHE_PREFIX, moduleCache);
   }

   /**
    * Returns the paths that were requested, an empty list when every file is already current, or
    * null when the listing could not be fetched; any other failure is logged and rethrown.
    */
   public List<String> receiveFiles(BusConnection bus, int srvId, int chunkSize)
   {
      try
      {
         return new SyncJars.Receive(bus, srvId, chunkSize).receiveFiles();
      }
      catch (Throwable e)
      {
         log.error(e, "Error while receiving files: " + e);
         throw e;
      }
   }

   public P2PSocketAcceptor getSocketAcceptor()
   {
      return new Send();
   }

   /**
    * A name with neither prefix falls back to jarDir, which is how LAST_MODIFIED resolves.
    */
   private Path resolvePath(String entry)
   {
      if (entry.startsWith(JARS_PREFIX))
         return resolveInside(jarDir, entry.substring(JARS_PREFIX.length()));
      else if (entry.startsWith(CACHE_PREFIX))
         return resolveInside(moduleCache, entry.substring(CACHE_PREFIX.length()));
      else
         return resolveInside(jarDir, entry);
   }

   private static Path resolveInside(Path base, String name)
   {
      Path root = base.toAbsolutePath().normalize();
      Path target = root.resolve(name).normalize();
      // After normalizing, the target must lie strictly below the base: "../x" escapes the base
      // and is rejected, and "" or "." resolve to the base itself and are rejected too.
      if (!target.startsWith(root) || target.equals(root))
         throw new IllegalArgumentException("Invalid path: " + name);
      return base.resolve(name);
   }

   private class Receive
   {
      private final IBusClient client;
      private final int peerId;
      private final int chunkSize;

      public Receive(IBusClient client, int peerId, int chunkSize)
      {
         this.client = client;
         this.peerId = peerId;
         this.chunkSize = chunkSize;
      }

      public List<String> receiveFiles()
      {
         List<String> result = execute((syncInfo) ->
         {
            List<String> paths = getFilesToDownload(syncInfo);
            if (paths.isEmpty())
            {
               log.info("No jars to request");
               return paths;
            }
            // Splitting into chunks caps each zip request at chunkSize paths.
            List<List<String>> chunkPaths = chopPaths(paths);
            for (int i = 0; i < chunkPaths.size(); i++)
            {
               List<String> chunk = chunkPaths.get(i);
               log.info("Part [" + (i + 1) + "/" + chunkPaths.size() + "] Requesting " + chunk.size() + " jars");
               // request a zip file from the peer and unzip it locally
               try
               {
                  // Each chunk uses its own socket, carrying one JSON request followed by the zip
                  // reply.
                  P2PSocket s = createSocket();
                  new ObjectMapper().writeValue(s.getOutputStream(), Maps.mapify(
                        "req", REQ_ZIP,
                        "paths", chunk));

                  log.info("Starting receive jars");
                  try (ZipInputStream zin = new ZipInputStream(s.getInputStream()))
                  {
                     unzip(zin);
                  }
               }
               catch (IOException e)
               {
                  // Wrapping aborts the remaining chunks and skips the timestamp write in execute,
                  // so the next run asks again from the old timestamp.
                  throw new RuntimeException(e);
               }
            }
            return paths;
         });
         log.info("Receive files done.");
         return result;
      }

      /**
       * For example, 5 paths with chunkSize 2 give the sublists [0,2), [2,4) and [4,5); they are
       * views over paths, not copies.
       */
      private List<List<String>> chopPaths(List<String> paths)
      {
         List<List<String>> ret = new ArrayList<>();
         int total = paths.size();
         for (int i = 0; i < paths.size(); i += chunkSize)
         {
            ret.add(paths.subList(i, Math.min(i + chunkSize, total)));
         }
         return ret;
      }

      private void unzip(ZipInputStream zin) throws IOException
      {
         // Reads on a ZipInputStream end at the end of the current entry, so each copy from nc
         // writes exactly one file.
         InputStream nc = FileUtil.nonCloseable(zin);
         for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry())
         {
            if (!e.isDirectory())
            {
               log.info("Download " + e.getName());
               // Entry names are the prefixed paths the sender wrote, so they route back to jarDir
               // or moduleCache, and any name that escapes its base throws.
               Path localJar = resolvePath(e.getName());
               Files.createDirectories(localJar.getParent());
               Utils.pipe(nc, new FileOutputStream(localJar.toFile()), true);
            }
         }
      }

      /**
       * Reads the stored timestamp, fetches the listing, runs fn, then stores the sender's
       * timestamp. A missing or unparsable file gives 0, so the listing covers every file.
       */
      private <T> T execute(Function<SyncInfo, T> fn)
      {
         long timestamp = 0;
         Path save = resolvePath(LAST_MODIFIED);

         try (Stream<String> lines = Files.lines(save))
         {
            timestamp = Long.parseLong(lines.findFirst().orElse("0"));
         }
         catch (NumberFormatException | IOException e)
         {
            // no timestamp -> request all jars
            timestamp = 0;
         }

         SyncInfo syncInfo;

         try
         {
            syncInfo = fetchSyncInfo(timestamp);
         }
         catch (IOException e)
         {
            log.error(e, "Error while getting sync info");
            return null;
         }

         // The new timestamp is written only if fn returns normally.
         T result = fn.apply(syncInfo);

         try
         {
            Files.write(save, Collections.singletonList(String.valueOf(syncInfo.timestamp)));
         }
         catch (IOException e)
         {
            log.error(e, "Cannot persist jarDir lastModified timestamp");
         }

         return result;
      }

      private SyncInfo fetchSyncInfo(long timestamp) throws IOException
      {
         P2PSocket s = createSocket();
         ObjectMapper mapper = new ObjectMapper();
         mapper.writeValue(s.getOutputStream(), Maps.mapify(
               "req", REQ_ENTRIES,
               "timestamp", Instant.ofEpochMilli(timestamp).toString()));
         return mapper.readValue(s.getInputStream(), SyncInfo.class);
      }

      private P2PSocket createSocket() throws IOException
      {
         P2PSocket s = client.createSocket(peerId, null);
         OutputStream out = s.getOutputStream();
         // leading marker byte expected by the peer
         out.write(FOConst.JARS);
         return s;
      }

      private List<String> getFilesToDownload(SyncInfo syncInfo)
      {
         List<String> paths = new ArrayList<>();

         for (Entry entry : syncInfo.entries)
         {
            File localJar = resolvePath(entry.path).toFile();
            // The timestamp file lives in jarDir, so the sender's walk lists it as
            // "jars/lastModified"; it is skipped so the peer's copy never overwrites the local
            // one.
            if (LAST_MODIFIED.equals(entry.path) || (JARS_PREFIX + LAST_MODIFIED).equals(entry.path))
            {
               // skip mtime entry
            }
            else if (localJar.exists() && isCheckSumValid(localJar, entry))
            {
               // use local jar
               log.debug("Using local jar " + localJar);
            }
            else
            {
               paths.add(entry.path);
            }
         }
         return paths;
      }

      /**
       * Any failure while hashing counts as a mismatch, so the file is downloaded again.
       */
      private boolean isCheckSumValid(File jar, Entry entry)
      {
         try
         {
            String real = CheckSumUtil.computeSHA1(jar);
            String srv = entry.sha1;
            return Objects.equals(real, srv);
         }
         catch (Exception e)
         {
            return false;
         }
      }
   }

   private class Send implements P2PSocketAcceptor
   {
      @Override
      public void newSocket(P2PSlaveSocket s)
      {
         // Each socket is served on its own thread, so newSocket returns at once; one request is
         // read per socket.
         new Thread(() ->
         {
            try
            {
               ObjectMapper mapper = new ObjectMapper();
               Map<String, ?> map = mapper.readValue(s.getInputStream(), Map.class);
               String req = (String) map.get("req");
               switch (req)
               {
                  case REQ_ENTRIES:
                     Instant timestamp = Instant.parse((String) map.get("timestamp"));
                     // The listing covers both mapped directories, filtered against the requested
                     // time.
                     mapper.writeValue(s.getOutputStream(), getSyncInfo(mapping, timestamp.toEpochMilli()));
                     break;
                  case REQ_ZIP:
                     List<String> paths = (List<String>) map.get("paths");
                     log.info("Uploading " + paths.size() + " files from " + jarDir + " and " + moduleCache);
                     Zipper zip = new Zipper(s.getOutputStream());
                     zip.setLevel(2);
                     for (String path : paths)
                     {
                        // The zip entry name is the prefixed path as requested, which is exactly
                        // what the receiver's unzip resolves.
                        zip.addFile(path, resolvePath(path));
                     }
                     zip.close();
                     break;
                  default:
                     throw new IllegalArgumentException("unknown req=" + req);
               }
            }
            catch (Throwable e)
            {
               log.error(e);
               // After logging, the error is rethrown unchecked, which ends this thread.
               ExceptUtils.throwAsUnchecked(e);
            }
         }, SyncJars.class.getSimpleName())
               .start();
      }

      private SyncInfo getSyncInfo(Map<String, Path> starts, long timestamp) throws IOException
      {
         FileTime from = FileTime.fromMillis(timestamp);
         List<Entry> paths = new ArrayList<>();
         AtomicLong lastModified = new AtomicLong(0);

         for (Map.Entry<String, Path> entry : starts.entrySet())
         {
            String prefix = entry.getKey();
            Path start = entry.getValue();
            // A directory that does not exist, such as a module cache that was never created, adds
            // no entries.
            if (!Files.isDirectory(start)) continue;
            Files.walkFileTree(start, new SimpleFileVisitor<Path>()
            {
               @Override
               public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
               {
                  // The test is inclusive: with a stored time of 1000, a file modified at 1000
                  // compares as 0 and is listed again. That way, files sharing the newest
                  // millisecond are not missed.
                  if (from.compareTo(attrs.lastModifiedTime()) <= 0)
                  {
                     // AtomicLong serves as a mutable holder that the anonymous visitor can
                     // update; it keeps the newest modification time seen.
                     lastModified.accumulateAndGet(attrs.lastModifiedTime().toMillis(), Math::max);
                     String sha;
                     try
                     {
                        sha = CheckSumUtil.computeSHA1(file.toFile());
                     }
                     catch (Exception e)
                     {
                        sha = "unknown";
                     }
                     // The path is relativized against the walked directory and then prefixed, so
                     // jarDir/lib/a.jar becomes "jars/lib/a.jar".
                     paths.add(new Entry(prefix, start.relativize(file), sha));
                  }
                  return FileVisitResult.CONTINUE;
               }
            });
         }
         // When no file qualifies, the timestamp is 0, and the receiver stores it, which makes its
         // next sync a full one.
         return new SyncInfo(paths, lastModified.get());
      }
   }
}
