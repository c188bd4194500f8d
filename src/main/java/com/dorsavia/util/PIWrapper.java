package com.dorsavia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The PropertyInfo constants declared in classes, optionally under a namespace.
 */
public class PIWrapper implements HasPropertyInfo {
    private final Map<String, PropertyInfo> infos = new LinkedHashMap<>();

    public PIWrapper(Class<?>... classes) {
        this(null, classes);
    }

    public PIWrapper(String nameSpace, Class<?>... classes) {
        for (Class<?> cls : classes) {
            for (PropertyInfo pi : ReflectUtils.collectConstants(cls, PropertyInfo.class)) {
                if (nameSpace != null)
                    pi = pi.namespace(nameSpace);
                infos.put(pi.getName(), pi);
            }
        }
    }

    @Override
    public PropertyInfo[] getPropertyInfo() {
        return infos.values().toArray(new PropertyInfo[0]);
    }

    @Override
    public PropertyInfo getPropertyInfo(String name) {
        return infos.get(name);
    }
}
