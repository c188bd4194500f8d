package com.dorsavia.psrv.common;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Version of an application: the Implementation-Version of the manifest whose
 * Implementation-Title is the application name, or "DEV" when there is none.
 */
public final class VersionUtil {

    private VersionUtil() {
    }

    public static String getAppVersion(String appName) {
        return getAppVersion(appName, VersionUtil.class);
    }

    public static String getAppVersion(String appName, Class<?> cls) {
        try {
            ClassLoader cl = cls.getClassLoader() != null ? cls.getClassLoader() : ClassLoader.getSystemClassLoader();
            Enumeration<URL> urls = cl.getResources("META-INF/MANIFEST.MF");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    Attributes a = new Manifest(in).getMainAttributes();
                    String version = a.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                    if (appName.equals(a.getValue(Attributes.Name.IMPLEMENTATION_TITLE)) && version != null)
                        return version;
                }
            }
        } catch (Exception e) {
            // no readable manifest: development build
        }
        return "DEV";
    }
}
