/*
 * Rewrites the distributionUrl entry of Gradle wrapper property files, using a function supplied
 * by the caller to compute the new value. patchFiles walks a fixed list of three paths relative to
 * the given directory and hands each one to patchFile. Failures are logged there rather than
 * thrown, so one bad file does not stop the others. patchFile picks the handling by file
 * extension: a .properties file is edited in place. A .zip is opened as a zip file system, so the
 * wrapper properties inside the archive are edited and written back into it.
 */
package com.dorsavia.launcher.gui;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;
import java.util.function.UnaryOperator;

public class AlgoFilePatcher
{
    private static final Log log = Logging.get(AlgoFilePatcher.class);
    private final UnaryOperator<String> distribModifier;

    public AlgoFilePatcher(UnaryOperator<String> distribModifier)
    {
        this.distribModifier = distribModifier;
    }

    void patchFiles(Path extBuilderDir)
    {
        for (String path : Arrays.asList(
                "global/gradle/wrapper/gradle-wrapper.properties",
                "link/gradle/wrapper/gradle-wrapper.properties",
                "gradle/root.zip"))
        {
            Path toPath = extBuilderDir.resolve(path);
            // Files.isReadable and isWritable both return false for a missing path, so an absent
            // file only produces a warning.
            if (!Files.isWritable(toPath) || !Files.isReadable(toPath))
            {
                log.warn("File not patched: " + toPath);
                continue;
            }
            try
            {
                patchFile(toPath);
            }
            catch (IOException e)
            {
                log.error("Error while patching " + toPath, e);
            }
        }
    }

    boolean patchFile(Path file) throws IOException
    {
        String fileName = file.getFileName().toString();
        if (fileName.endsWith(".zip"))
        {
            return patchRootZip(file);
        }

        if (fileName.endsWith(".properties"))
        {
            return patchWrapperPropFile(file);
        }

        // Any other extension is left untouched and reported as not patched.
        return false;
    }

    private boolean patchRootZip(Path zipFile) throws IOException
    {
        // The jar: scheme selects the zip file system provider. With an empty env map the archive
        // must already exist, since nothing asks for it to be created.
        URI uri = URI.create("jar:" + zipFile.toUri());
        try (FileSystem zipfs = FileSystems.newFileSystem(uri, new HashMap<>()))
        {
            Path path = zipfs.getPath("/gradle/wrapper/gradle-wrapper.properties");
            // Edits made through zipfs are written into the archive when the try-with-resources
            // closes it.
            return patchWrapperPropFile(path);
        }
    }

    private boolean patchWrapperPropFile(Path path) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(path))
        {
            properties.load(in);
        }

        String key = "distributionUrl";
        // This is null when the key is absent, and the modifier receives that null as is.
        String value = properties.getProperty(key);

        String modified = distribModifier.apply(value);
        // Objects.equals treats two nulls as equal, so a missing key that the modifier leaves null
        // also skips the write.
        if (Objects.equals(modified, value))
        {
            // no modification, do nothing
            return false;
        }

        // we have a modified distribution URI, now we need to save it
        properties.setProperty(key, modified);
        // now open output stream (before it was input)
        try (OutputStream out = Files.newOutputStream(path))
        {
            // store rewrites the whole file from the Properties table, so original comment lines
            // and key order are lost. A timestamp line follows the given header.
            properties.store(out, "modified by psrv");
        }

        return true;
    }
}
