/*
 * Interns strings to the first equal instance stored, using itself as an identity converter.
 * Strings longer than maxLength bypass the cache. The base class's clear-on-overflow is turned
 * off, so only the backing map decides how large the cache grows.
 */
package com.dorsavia.util.cache;

import java.util.Map;

/**
 * Implements a StringCache, backed by a HashMap by default.
 */
public class BasicStringCache extends BasicCache<String, String> implements StringCache, Converter<String, String> {
    private int maxLength;

    public BasicStringCache() {
        init();
    }

    public BasicStringCache(final Map<String, String> map) {
        super(map);
        init();
    }

    public BasicStringCache(final int maxCapacity) {
        super(new LRUCache(maxCapacity));
        setMaxCapacity(maxCapacity);
        init();
    }

    /**
     * Left empty so that exceeding maxCapacity never clears the stored strings.
     */
    @Override
    protected void compact() {

    }

    private void init() {
        setConverter(this);
        setTypeName("String");
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }

    public String intern(final String instance) {
        // A maxLength of 0 or less means no limit; with maxLength 10 a 20-character string is
        // returned as given and does not count as a lookup.
        if (instance == null || (maxLength > 0 && instance.length() > maxLength)) {
            return instance;
        }
        return super.intern(instance);
    }

    public String convert(final String k) {
        return k;
    }


}
