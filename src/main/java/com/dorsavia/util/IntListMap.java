package com.dorsavia.util;

import java.util.Collections;
import java.util.List;

/**
 * ListMap on int keys. getList never returns null.
 */
public class IntListMap<V> extends ListMap<Integer, V> {

    @Override
    public List<V> getList(Integer key) {
        List<V> list = super.getList(key);
        return list == null ? Collections.emptyList() : list;
    }
}
