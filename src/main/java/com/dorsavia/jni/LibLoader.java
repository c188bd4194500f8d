package com.dorsavia.jni;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.platforms.Platform;
import com.dorsavia.platforms.impl.Platforms;
import com.dorsavia.units.SizeUnit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Copies platform-specific native libraries and other files from the classpath into one temp
 * directory, then loads them with System.load. Extraction and loading share an instance lock, so
 * two threads never copy the same file at once through this instance.
 */
public final class LibLoader
{
    private final static Log log = Logging.get(LibLoader.class);
    private final Platform platform = Platforms.current();
    private final String resourcePath;
    private final ClasspathTool cpTool;
    private final File tempDir;

    /**
     * Creates a {@code LibLoader} instance with the specified directory path in the classpath. The directory
     * contains the native libraries in subdirectories named after the OS, and architecture. For instance, files
     * for windows 64bits and Mac OS X (Darwin) 64 bits will be stored in 2 different directories. A file name must
     * be unique between OS, so they can all be deployed in the same temp dir.
     *
     * @param path a path, in the classpath, to the libraries dir.
     */
    public LibLoader(String path) throws Exception
    {
        this(path, LibLoader.class.getClassLoader());
    }

    /**
     * Creates a {@code LibLoader} instance with the specified directory path in the classpath. The directory
     * contains the native libraries in subdirectories named after the OS, and architecture. For instance, files
     * for windows 64bits and Mac OS X (Darwin) 64 bits will be stored in 2 different directories. A file name must
     * be unique between OS, so they can all be deployed in the same temp dir.
     *
     * @param path        a path, in the classpath, to the libraries dir.
     * @param classLoader the class loader used to fetch resources in the class path.
     */
    public LibLoader(String path, ClassLoader classLoader) throws Exception
    {
        // A path "native" becomes "native/<platform key>/". The trailing slash lets resource file
        // names be appended directly.
        resourcePath = path + '/' + platform.getPlatformKey() + '/';
        cpTool = new ClasspathTool(classLoader);
        tempDir = Files.createTempDir("LibLoader-jni-");
        // The directory is registered before any file inside it. Java deletes deleteOnExit entries
        // in reverse order of registration, so the files go first and the directory is empty when
        // its own turn comes.
        tempDir.deleteOnExit();
    }

    public Platform getPlatform()
    { return platform; }

    /**
     * Extract the specified library names from the JAR file into a temporary folder.
     *
     * @param libNames names of resources to be copied (from jar)
     * @throws Exception I/O errors while copying.
     */
    public synchronized void extract(String... libNames) throws Exception
    {
        for (String libName : libNames)
        {
            String filename = platform.getLibFileName(libName);

            File dest = new File(tempDir, filename);
            // A file already present from an earlier call is kept, not extracted again.
            if (!dest.exists())
            {
                extractLib(dest, filename);
            }
            else
            {
                if (log.isDebugEnabled()) log.debug("%s is already existing, do not override it.", dest);
            }
        }


    }

    /**
     * Extract the specified files from the JAR into a temporary folder.
     *
     * @param fileNames names of resources to be copied (from jar)
     * @throws Exception I/O errors while copying.
     */
    public synchronized void extractFiles(String... fileNames) throws Exception
    {
        for (String fileName : fileNames)
        {
            File dest = new File(tempDir, fileName);
            if (!dest.exists())
            {
                // Non-strict mode: a missing resource is logged and skipped instead of failing the
                // whole call.
                extractFile(dest, fileName, false);
            }
            else
            {
                if (log.isDebugEnabled()) log.debug("%s is already existing, do not override it.", dest);
            }
        }


    }

    /**
     * A missing library always propagates as FileNotFoundException.
     */
    private void extractLib(File dest, String filename) throws IOException
    {
        copyToTempFile(dest, resourcePath + filename);
        if (log.isDebugEnabled())
            log.debug("Extracted native lib %s (%s) into %s", filename, SizeUnit.humanize(dest.length()), tempDir);
    }

    private void extractFile(File dest, String filename, boolean strict) throws IOException
    {
        try
        {
            copyToTempFile(dest, resourcePath + filename);
            if (log.isDebugEnabled())
                log.debug("Extracted file %s (%s) into %s", filename, SizeUnit.humanize(dest.length()), tempDir);
        }
        catch (FileNotFoundException e)
        {
            // Only a missing resource is tolerated. Any other I/O error always propagates.
            if (strict) throw e;
            else if (log.isDebugEnabled()) log.debug("File %s not found: %s", filename, e);
        }
    }

    private void copyToTempFile(File dest, String path) throws IOException
    {
        // Registered before the copy, so a partly written file from a failed copy is still removed
        // at exit.
        dest.deleteOnExit();
        try
        {
            cpTool.copy(dest, path);
        }
        catch (IOException e)
        {
            dest.delete();
            throw e;
        }
    }

    /**
     * Extract the specified library from JAR (if needed). Then load the library.
     * <p>
     * The library will be found in the jar, using the library dir and name, and appropriate file extension.
     *
     * @param libNames multiple shared library names (without extension) to extract (if needed) and load.
     * @throws Exception I/O errors while copying.
     */
    public synchronized void load(String... libNames) throws Exception
    {
        // Libraries are handled in argument order and the loop stops at the first failure.
        // Libraries loaded before that stay loaded.
        for (String libName : libNames) load(libName);
    }

    /**
     * Extract the specified library from JAR (if needed). Then load the library.
     * <p>
     * The library will be found in the jar, using the library dir and name, and appropriate file extension.
     *
     * @param libName a shared library name (without extension) to extract (if needed) and load.
     * @throws Exception I/O errors while copying.
     */
    public synchronized void load(String libName) throws Exception
    {
        // The platform maps the bare library name to its file name. loadFiles, by contrast, uses
        // the names exactly as given.
        String filename = platform.getLibFileName(libName);
        File libFile = new File(tempDir, filename);

        if (log.isDebugEnabled()) log.debug("Trying to load lib %s: %s", libName, libFile);

        if (!libFile.exists()) extractLib(libFile, filename);

        // System.load requires an absolute path.
        System.load(libFile.getAbsolutePath());
    }

    /**
     * Extract and load the specified set of files.
     *
     * @param fileNames the list of file names (loaded int the same order they are given)
     * @throws Exception I/O errors while copying.
     */
    public synchronized void loadFiles(boolean strict, String... fileNames) throws Exception
    {
        for (String filename : fileNames)
        {
            File libFile = new File(tempDir, filename);

            if (log.isDebugEnabled()) log.debug("Trying to load %s", libFile);

            if (!libFile.exists()) extractFile(libFile, filename, strict);


            // Checked again because a non-strict extraction of a missing resource leaves no file.
            // Such an entry is skipped rather than passed to System.load.
            if (libFile.exists()) System.load(libFile.getAbsolutePath());
        }
    }
}
