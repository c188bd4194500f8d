package com.dorsavia.util;

import java.lang.invoke.MethodType;

public final class ClassUtils {

    private ClassUtils() {
    }

    /** True for primitives and classes of java.lang itself, which need no import. */
    public static boolean isImplicitlyImported(String className) {
        return className.indexOf('.') < 0
                || className.startsWith("java.lang.") && className.indexOf('.', 10) < 0;
    }

    public static boolean isImplicitlyImported(Class<?> cls) {
        while (cls.isArray())
            cls = cls.getComponentType();
        return cls.isPrimitive() || isImplicitlyImported(cls.getName());
    }

    /** The wrapper class of a primitive type, else the type itself. */
    public static Class<?> getBoxedType(Class<?> cls) {
        return MethodType.methodType(cls).wrap().returnType();
    }
}
