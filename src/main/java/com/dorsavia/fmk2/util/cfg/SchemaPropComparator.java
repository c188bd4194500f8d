/*
 * Orders config entries by the position that their property holds in a schema, falling back to
 * name order when positions are equal. Names the schema does not know are given Integer.MAX_VALUE,
 * so they sort after every known property and alphabetically among themselves.
 */
package com.dorsavia.fmk2.util.cfg;

import java.util.Comparator;
import java.util.Objects;

class SchemaPropComparator implements Comparator<ConfigImpl.Wrapper> {
    private final Schema schema;

    SchemaPropComparator(Schema schema) {
        this.schema = Objects.requireNonNull(schema);
    }

    @Override
    public int compare(ConfigImpl.Wrapper o1, ConfigImpl.Wrapper o2) {
        return compare(o1.name, o2.name);
    }

    /**
     * Uses a non-strict lookup so unknown names do not throw. For example, positions 2 and 5 give
     * -3, so the first name sorts first; two unknown names compare as strings.
     */
    public int compare(String o1, String o2) {
        Property<?> p1 = schema.get(o1, false);
        Property<?> p2 = schema.get(o2, false);
        int pos1 = p1 == null ? Integer.MAX_VALUE : p1.getPosition();
        int pos2 = p2 == null ? Integer.MAX_VALUE : p2.getPosition();
        if (pos1 == pos2)
            return o1.compareTo(o2);
        return pos1 - pos2;
    }
}
