/*
 * Finds classes under a set of packages by asking the context class loader for each package path,
 * walking the matching directories on disk and loading each kept .class file. A ClassFilter is
 * consulted twice: keep() on the file path before loading, and filter() on the loaded class, where
 * true drops it. Packages and classes whose dotted names are in the exclude list are skipped, and
 * the result is sorted by name ignoring case.
 */
package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

public class ClassFinder {

    private static final Log log = Logging.get(ClassFinder.class);
    private final String[] excludes;
    private final String[] pkg;
    private final ClassFilter filter;

    public ClassFinder(ClassFilter choice, String[] pkg, String[] excludes) {
        this.excludes = excludes;
        // Sorts the caller's array in place; isExcluded relies on this order for its binary
        // search.
        Arrays.sort(this.excludes);
        // Package names become resource paths, e.g. com.acme.app becomes com/acme/app, which is
        // the form getResources and file paths use.
        this.pkg = asPath(pkg);
        this.filter = choice;
    }

    private static String[] asPath(String... pkg) {
        String[] pathes = new String[pkg.length];
        for (int i = 0; i < pkg.length; i++)
            pathes[i] = asPath(pkg[i]);
        return pathes;
    }

    private static String asPath(String pkg) {
        return pkg.replace('.', '/');
    }

    private static String normalize(String path) {
        return path.replace(File.separatorChar, '/');
    }

    /**
     * Rebuilds a dotted name from the file path starting at the package path:
     * /out/com/acme/app/Foo.class with package com/acme/app becomes com.acme.app.Foo. The
     * directory /out/com/acme/app/impl becomes com.acme.app.impl, so excluding a package prunes
     * its whole subtree.
     */
    private boolean isExcluded(String pkg, String filePath) {
        String path = normalize(filePath);
        int fOffset = path.indexOf(pkg);
        int lOffset = path.length() - (path.endsWith(".class") ? 6 : 0);
        String name = path.substring(fOffset, lOffset).replace('/', '.');

        if (log.isDebugEnabled())
            log.debug("Is %s excluded ? %b", name, Arrays.binarySearch(excludes, name) >= 0);
        return Arrays.binarySearch(excludes, name) >= 0;
    }

    @SuppressWarnings("unchecked")
    public Iterable<Class<?>> getClasses() {

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (String path : pkg) {
            classes.addAll(getClasses0(classLoader, path));
        }
        Collections.sort(classes, new Comparator<Class<?>>() {
            @Override
            public int compare(Class<?> o1, Class<?> o2) {
                return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
            }
        });
        return classes;
    }

    private Collection<Class<?>> getClasses0(ClassLoader loader, String path) {

        if (log.isDebugEnabled())
            log.debug("Searching tests in " + path);

        Enumeration<URL> resources;
        try {
            resources = loader.getResources(path);
        } catch (IOException e) {
            log.error(e, e);
            return Empty.LIST;
        }

        List<Class<?>> classes = new ArrayList<Class<?>>();

        while (resources.hasMoreElements()) {

            // The URL path is decoded and used as a file path. Only directories and the .class
            // files under them yield classes.
            String fName = resources.nextElement().getFile();
            // A literal plus is escaped first because URLDecoder would otherwise turn it into a
            // space and break file names containing '+'.
            fName = URLDecoder.decode(fName.replace("+", "%2B"), StandardCharsets.UTF_8);
            if (fName.isEmpty())
                continue;
            File f = new File(fName);
            classes.addAll(getClassesFromFile(loader, path, f));
        }
        return classes;
    }

    private Collection<Class<?>> getClassesFromFile(ClassLoader loader, String pkg, File f) {
        log.debug("Searching tests in " + f.getAbsolutePath());
        // Exclusion is checked before recursing, so an excluded directory is never listed.
        if (isExcluded(pkg, f.getAbsolutePath()))
            return Collections.emptyList();
        List<Class<?>> classes = new ArrayList<Class<?>>();

        String fName = f.getAbsolutePath();
        if (f.isDirectory()) {
            for (File sf : f.listFiles()) {
                classes.addAll(getClassesFromFile(loader, pkg, sf));
            }
        } else if (fName.endsWith(".class") && filter.keep(fName)) {
            addClass(classes, pkg, fName);
        }
        return classes;
    }

    private String asClassName(String pkg, String fName) {
        String name = normalize(fName);
        return name.substring(name.indexOf(pkg), name.lastIndexOf(".class"))
                .replace('/', '.');
    }

    private void addClass(List<Class<?>> classes, String pkg, String fName) {
        log.debug("Adding " + fName);
        String cls = asClassName(pkg, fName);
        try {
            // Loading with initialize set to true runs each class's static initializers;
            // exceptions from loading are logged and that class is skipped, while Errors are not
            // caught here.
            Class<?> clazz = Class.forName(cls, true, Thread.currentThread().getContextClassLoader());
            if (!filter.filter(clazz)) {
                classes.add(clazz);
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }
}
