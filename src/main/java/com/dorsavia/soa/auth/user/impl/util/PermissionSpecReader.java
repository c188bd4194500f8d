/*
 * Loads the permission specs declared in an XML classpath resource, one CfgPermissionSpec per
 * permission node.
 */
package com.dorsavia.soa.auth.user.impl.util;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.auth.user.PermissionSpec;
import com.dorsavia.soa.auth.user.impl.CfgPermissionSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.stream.Collectors;

public class PermissionSpecReader {

    public static Collection<PermissionSpec> readPermissions(String path, Class<?> cls) {
        // The leading slash is dropped because ClassLoader resource names carry none, e.g.
        // "/perms.xml" becomes "perms.xml".
        String res = path.startsWith("/") ? path.substring(1) : path;
        InputStream input = cls.getClassLoader().getResourceAsStream(res);
        // A missing resource is reported through an IOException naming both the path and the class
        // whose loader was used.
        if (input == null) ExceptUtils.throwAsUnchecked(new IOException("resource not found in classpath: " + res + " using classloader of " + cls));
        return Configs.parseXml(input)
            .streamNodes("permission")
            .map(CfgPermissionSpec::new)
            .collect(Collectors.toList());

    }
}
