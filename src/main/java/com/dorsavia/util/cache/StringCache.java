package com.dorsavia.util.cache;

/**
 * Cache for String objects.
 * <p>Strings are immutable so that any place that needs read access to a String can internalize duplicates
 * using this cache.</p>
 */
public interface StringCache extends ImmutableObjectCache<String, String> {
    String intern(String instance);
    /**
     * BasicStringCache returns longer strings unchanged; zero or less disables the limit.
     */
    void setMaxLength(final int maxLength);
}
