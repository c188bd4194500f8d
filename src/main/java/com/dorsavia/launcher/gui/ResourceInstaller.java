package com.dorsavia.launcher.gui;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzip a List of zip archives, first file having lowest precedence (second file overriding copied
 * files of the first ones...)
 *
 */
public class ResourceInstaller {

    private static final Log log = Logging.get(ResourceInstaller.class);

    private List<File> zipFiles;

    public ResourceInstaller(List<File> zipFiles) {
        this.zipFiles = zipFiles;
    }

    private void unzipFile(File outputDir, ZipInputStream inputStream) throws IOException {
        // Trailing separator so a sibling such as "/out2" does not pass the prefix test for
        // "/out".
        String outputRoot = outputDir.getCanonicalPath() + File.separator;
        ZipEntry entry;
        while ((entry = inputStream.getNextEntry()) != null) {
            File entryDestination = new File(outputDir, entry.getName());
            // entries resolving outside of the output directory are ignored
            if (!entryDestination.getCanonicalPath().startsWith(outputRoot)) {
                log.warn("skipped entry outside of output dir " + entry.getName());
                inputStream.closeEntry();
                continue;
            }
            // create base dir if not exists
            if (entry.isDirectory()) {
                log.info("create dir " + entry.getName());
                entryDestination.mkdirs();
            } else {
                log.info("extracted " + entry.getName());
                // Parent directories are created here, since a file entry may come before its
                // directory entry.
                entryDestination.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(entryDestination)) {
                    byte[] buf = new byte[1024];
                    while (inputStream.available() > 0) {
                        int len = inputStream.read(buf);
                        if (len < 0) {
                            break;
                        }
                        out.write(buf, 0, len);
                    }
                }
            }
            inputStream.closeEntry();
        }
    }

    /**
     * Unzip the content of the given zipFiles into the given outputDir
     *
     * @param outputDir the output directory
     */
    public void install(File outputDir) {
        // Archives are extracted in list order, so later ones overwrite files from earlier ones. A
        // failing archive is logged, the remaining archives still run, and entries it already
        // wrote stay in place.
        for (File file : zipFiles) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
                unzipFile(outputDir, zip);
            } catch (IOException e) {
                log.error("Error while unzipping " + file, e);
            }
        }
    }
}
