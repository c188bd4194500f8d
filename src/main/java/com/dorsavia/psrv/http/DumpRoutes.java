/*
 * Prints every route of a JdkApp to standard output, one line per route, with five fields
 * separated by " ; ": HTTP method, full URI (context root plus route), declaring class, Java
 * method name, and the permissions it requires, joined with commas. The handler list of each
 * context is read through reflection from its private "handlers" field. Any other App type fails
 * at the cast with ClassCastException.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.ExceptUtils;

import flak.App;
import flak.backend.jdk.Context;
import flak.backend.jdk.JdkApp;
import flak.backend.jdk.MethodHandler;
import flak.login.WithAnyPermission;
import flak.login.WithPermission;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

public class DumpRoutes {
    public static void dumpRoutes(App app) {
        JdkApp jdkApp = (JdkApp) app;

        for (Context c: jdkApp.getHandlers()) {
            getHandlers(c)
                    .forEach(
                            handler -> System.out.printf("%s ; %s ; %s ; %s ; %s\n",
                                    handler.getHttpMethod(),
                                    c.getRootURI() + handler.getRoute(),
                                    handler.getJavaMethod().getDeclaringClass().getName(),
                                    handler.getJavaMethod().getName(),
                                    String.join(", ", getPerms(handler.getJavaMethod()))
                            )
                    );
        }
    }

    private static Stream<MethodHandler> getHandlers(Context context) {
        try {
            // getDeclaredField searches only the runtime class itself, so a field declared in a
            // superclass raises NoSuchFieldException, which is rethrown.
            Field field = context.getClass().getDeclaredField("handlers");
            field.setAccessible(true);
            List<MethodHandler> handlers = (List<MethodHandler>) field.get(context);
            return handlers.stream();

        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    /**
     * Merges the two permission annotations into a sorted set without duplicates; e.g.
     * WithPermission("admin") plus WithAnyPermission({"read","admin"}) prints "admin, read". With
     * neither annotation the set is empty and the last field is blank.
     */
    private static Collection<String> getPerms(Method method) {
        TreeSet<String> perms = new TreeSet<>();

        WithPermission perm = method.getAnnotation(WithPermission.class);
        WithAnyPermission any = method.getAnnotation(WithAnyPermission.class);

        if (perm != null) {
            perms.add(perm.value());
        }

        if (any != null) {
            Collections.addAll(perms, any.value());
        }

        return perms;
    }
}
