/*
 * File helpers that pick the last-sorting file matching a name filter, delete a tree, and extract
 * a zip stream into a directory while refusing entries that resolve outside it.
 */
package com.dorsavia.soa.impl.ibus.link;

import com.dorsavia.io.Files;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
    private static final int BUFFER_SIZE = 4096;

    public static File findLatest(File root, String suffix) {
        return findLatest(root, null, suffix);
    }
    
    /**
     * Matches on suffix and an optional prefix, then returns the greatest file in File's natural
     * order, which compares path names as strings, so app-1.2.zip sorts after app-1.10.zip.
     * Returns null when the directory cannot be listed or nothing matches.
     */
    public static File findLatest(File root, String prefix, String suffix) {
        File[] files = root.listFiles(f -> f.getName().endsWith(suffix) && (prefix == null || f.getName().startsWith(prefix)));
        if (files == null) {
            return null;
        }
        List<File> list = Stream.of(files).sorted().collect(Collectors.toList());
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public static void deleteRecursive(Path path) throws IOException {
        Files.deleteRecursively(path.toFile());
    }

    public static void unzip(InputStream in, File destDir) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(in);
        ZipEntry entry = zipIn.getNextEntry();
        byte[] bytesIn = new byte[BUFFER_SIZE];
        // The trailing separator makes the prefix check exact, so a sibling such as dest2 does not
        // pass as being inside dest.
        String destPath = destDir.getCanonicalPath() + File.separator;
        while (entry != null) {
            File file = new File(destDir, entry.getName());
            // Reject entries that would be written outside the target directory
            if (!file.getCanonicalPath().startsWith(destPath)) {
                throw new IOException("Zip entry outside of target directory: " + entry.getName());
            }
            // Directory entries are skipped; only file entries are written.
            if (!entry.isDirectory()) {
                Files.createEnclosingDir(file);
                extractFile(zipIn, file, bytesIn);
            }
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }
        zipIn.close();
    }

    private static void extractFile(ZipInputStream zipIn, File file, byte[] bytesIn) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            BufferedOutputStream bos = new BufferedOutputStream(out);
            int read;
            // read returns -1 at the end of the current entry, not of the whole archive, so this
            // loop copies a single entry.
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
            bos.close();
        }
    }

}
