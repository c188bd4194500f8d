/*
 * Copies a resource found through a class loader into a file on disk, reading it in 4096-byte
 * chunks and closing both streams whatever the outcome. copy checks that the resource exists
 * before opening anything, and copyInto does the streaming. Errors raised while closing go only to
 * the debug log and are never rethrown.
 */
package com.dorsavia.jni;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Check;
import com.dorsavia.util.Python;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

final class ClasspathTool
{
    private final static Log log = Logging.get(ClasspathTool.class);
    private final ClassLoader loader;


    ClasspathTool(ClassLoader loader)
    {this.loader = Python.or(loader, ClassLoader.getSystemClassLoader());}

    /**
     * Copy a classpath resource into the specified file.
     *
     * @param dest     File to write into
     * @param resourcePath file's name, in the classpath
     * @throws IOException I/O errors
     */
    public void copy(File dest, String resourcePath) throws IOException
    {
        Check.notNull("path", resourcePath);
        URL located = loader.getResource(resourcePath);
        // A missing resource is reported as FileNotFoundException before the destination is
        // opened, so callers can catch that subtype apart from other I/O errors and no empty file
        // is created.
        if (located == null) throw new FileNotFoundException("Cannot find " + resourcePath + " in classpath.");

        copyInto(dest, loader.getResourceAsStream(resourcePath));
    }

    private static void copyInto(File dest, InputStream is) throws IOException
    {
        OutputStream outputStream = null;
        try
        {

            outputStream = new FileOutputStream(dest);

            final byte[] buffer = new byte[4096];

            // read returns -1 only at end of stream; a zero-length read writes nothing and loops
            // again.
            for (int nread; (nread = is.read(buffer)) >= 0; )
            {
                outputStream.write(buffer, 0, nread);
            }
        }
        finally
        {
            // The output is closed before the input. Because close swallows its own IOException,
            // an exception thrown by the copy itself is the one that propagates.
            close(outputStream);
            close(is);
        }
    }

    private static void close(Closeable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (IOException e)
        {
            if (log.isDebugEnabled()) log.debug("Error while closing " + closeable + ": " + e.getMessage(), e);
        }
    }
}
