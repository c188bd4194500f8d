/*
 * Reads classpath resources through a class loader, falling back to the system loader when none is
 * given. listDir returns the lines of a directory resource's stream, and copy writes a resource's
 * bytes to a file. Both check that the resource exists first, so a missing path becomes a
 * FileNotFoundException naming it.
 */
package com.dorsavia.util;

import com.dorsavia.net.Close;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ClasspathUtils {


    /**
     * Search for resources in a directory identified by specified path and return list of resources
     * contained in this directory.
     * @return List of resource paths contains in specified dir
     */
    public static List<String> listDir(ClassLoader loader, String resourcePath) throws IOException {

        if (loader == null)
            loader = ClassLoader.getSystemClassLoader();

        Check.notNull("path", resourcePath);

        // Paths are normalized to end with a slash, so "conf" and "conf/" look up the same
        // resource.
        if (!resourcePath.endsWith("/")) {
            resourcePath += '/';
        }

        if (loader.getResource(resourcePath) == null) {
            throw new FileNotFoundException("Cannot find " + resourcePath + " in classpath.");
        }

        return readLines(loader.getResourceAsStream(resourcePath));
    }

    /**
     * Copy a classpath resource into the specified file.
     */
    public static void copy(File dest, ClassLoader loader, String resourcePath) throws IOException {

        if (loader == null)
            loader = ClassLoader.getSystemClassLoader();

        Check.notNull("path", resourcePath);

        if (loader.getResource(resourcePath) == null) {
            throw new FileNotFoundException("Cannot find " + resourcePath + " in classpath.");
        }

        copyInto(dest, loader.getResourceAsStream(resourcePath));
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; FileOutputStream replaces any existing
     * content of dest, and the finally block closes both streams even when writing fails.
     */
    private static void copyInto(File dest, InputStream is) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(dest);
            byte[] buffer = new byte[4096];
            int nread;
            while ((nread = is.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, nread);
            }
        } finally {
            Close.close(outputStream, is);
        }
    }

    private static List<String> readLines(InputStream is) throws IOException {
        BufferedReader b = null;
        try {
            // Decodes as UTF-8; readLine strips line terminators, so each entry comes back without
            // its newline.
            b = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            List<String> lines = new ArrayList<String>(10);
            String next;
            while ((next = b.readLine()) != null) {
                lines.add(next);
            }
            return lines;
        } finally {
            Close.close(b, is);
        }
    }
}
