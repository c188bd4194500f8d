/*
 * Renders one object's managed-attribute values for one category as cat[Name=value Name=value],
 * invoking every getter reflectively on each call.
 */
package com.dorsavia.util.jmx;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.lang.reflect.Method;
import java.util.List;

class Item {

    private static final Log log = Logging.get(Item.class);

    private final Object obj;
    private final List<Method> meth;
    private final String cat;

    public Item(String cat, Object obj, List<Method> meth) {
        // A null category prints as root.
        this.cat = cat != null ? cat : "root";
        this.obj = obj;
        this.meth = meth;
    }

    public StringBuilder append(final StringBuilder sb) {

        sb.append(cat).append('[');

        boolean first = true;
        for (Method m : meth) {
            if (first) {
                first = false;
            } else {
                sb.append(' ');
            }
            try {
                // A failing getter is logged and the remaining getters are still printed.
                sb.append(attName(m)).append('=').append(m.invoke(obj));
            } catch (Exception e) {
                log.error(e, e);
            }
        }

        sb.append(']');
        return sb;
    }

    /**
     * Strips a get or is prefix: getCurrent gives Current and isUp gives Up; other names stay
     * unchanged.
     */
    private static String attName(Method m) {
        final String name = m.getName();
        if (name.startsWith("get")) {
            return name.substring(3);
        }
        if (name.startsWith("is")) {
            return name.substring(2);
        }
        return name;
    }
}
