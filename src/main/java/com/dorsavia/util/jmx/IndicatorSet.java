/*
 * Groups the managed-attribute getters of registered objects by category and writes all their
 * current values as one info log line. Objects must be added before log has anything to print. An
 * optional category set limits which categories are kept, and null keeps all of them.
 */
package com.dorsavia.util.jmx;

import com.dorsavia.jmx.ManagedAttribute;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ListMap;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IndicatorSet {

    private final Log log;

    private final ListMap<String, Item> objects = new ListMap<>();
    private final String name;
    private final Set<String> catFilter;

    public IndicatorSet(String name, String... cats) {
        this.name = name;
        catFilter = cats != null ? new HashSet<>(Arrays.asList(cats)) : null;
        if (name != null) {
            log = Logging.get(IndicatorSet.class, name);
        } else {
            log = Logging.get(IndicatorSet.class);
        }
    }

    public void addInstance(String cat, Object obj) {

        // With a filter set, the caller's category is dropped unless listed; a method's own
        // category is checked separately below.
        final boolean ignoredCat = (catFilter != null && !catFilter.contains(cat));

        final ListMap<String, Method> methods = new ListMap<>();
        for (Method method : obj.getClass().getMethods()) {
            final ManagedAttribute attr = method.getAnnotation(ManagedAttribute.class);
            if (attr != null) {
                String category = attr.category();
                // A getter with its own, different category is also listed under that one, or, if
                // the filter rejects it, skipped entirely, even under the caller's category.
                if (category != null && !category.isEmpty() && !category.equals(cat)) {
                    if (catFilter != null && !catFilter.contains(category)) {
                        continue;
                    }
                    methods.add(category, method);
                }
                if (!ignoredCat) {
                    methods.add(cat, method);
                }
            }
        }

        // Each category with at least one getter becomes one Item for this object.
        for (String c : methods.keySet()) {
            objects.add(c, new Item(c, obj, methods.getList(c)));
        }

    }

    public void log() {
        // The line is built only when info logging is on, since building it calls every getter.
        if (log.isInfoEnabled()) {
            final StringBuilder sb = new StringBuilder(2048);
            sb.append(name == null ? "null" : name).append(": ");

            for (List<Item> it : objects.getLists()) {
                for (Item item : it) {
                    item.append(sb).append(" ");
                }
            }

            log.info(sb);
        }
    }
}
