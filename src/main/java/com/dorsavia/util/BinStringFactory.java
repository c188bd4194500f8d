package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

/**
 * String factory caching strings by the hash code of their bytes. When two different strings share a hash code, the
 * later one is returned as a new string that is not cached.
 */
public class BinStringFactory extends AbstractStringFactory {
    private static final Log log = Logging.get(BinStringFactory.class);
    /**
     * Keyed by hash code alone, so each hash holds at most one string.
     */
    private final IntMap<String> cache;
    /**
     * Indexed by the unsigned byte value 0..255. A set flag means that byte is trimmed from that
     * end.
     */
    private final boolean[] strippableLeft = new boolean[256];
    private final boolean[] strippableRight = new boolean[256];
    /**
     * Zero or less disables the limit.
     */
    private int sizeLimit;

    public BinStringFactory() {
        cache = new IntHashMap2<String>();
    }

    public BinStringFactory(int capacity) {
        cache = new IntHashMap2<String>(capacity);
    }

    /**
     * Translates a [trimmed] byte array to a string. The factory may either return a new string object or one
     * previously created.
     */
    @Override
    public final String getString(byte[] buf, int offset, int length) {
        // Trimming happens before hashing, so padded and unpadded input share a cache entry.
        while (length > 0 && isStrippableLeft(buf[offset])) {
            ++offset;
            --length;
        }
        while (length > 0 && isStrippableRight(buf[offset + length - 1])) {
            --length;
        }
        if (length == 0)
            return "";
        if (length == 1)
            return getChar(buf[offset]);
        // Strings at or above the limit are always built fresh and never cached.
        if (sizeLimit > 0 && length >= sizeLimit) {
            return new String(buf, offset, length);
        }

        // compute hash code
        int hash = hash(buf, offset, length);
        // fetch the symbol
        String s;
        // Only the cache access is locked. The comparison below works on the fetched string alone.
        synchronized (cache) {
            s = cache.get(hash);
            // The first string seen for a hash keeps the entry, and a later colliding string is
            // never cached.
            if (s == null) {
                s = new String(buf, offset, length);
                cache.put(hash, s);
                return s;
            }
        }
        if (equals(s, buf, offset, length))
            return s;
        String res = new String(buf, offset, length); // a new string not in the table
        // equals matches ASCII bytes only, so other bytes are compared as the charset decodes them
        if (res.equals(s))
            return s;
        // two strings have the same hash code
        if (log.isDebugEnabled())
            log.debug("Collision between strings '%s' and '%s'", s, res);
        return res;
    }

    private boolean equals(String s, byte[] buf, int offset, int length) {
        if (s.length() != length)
            return false;
        for (int i = 0; i < length; ++i)
            if (s.charAt(i) != buf[offset + i])
                return false;
        return true;
    }

    private int hash(final byte[] buf, int off, final int length) {
        int h = 0;
        for (int i = 0; i < length; ++i) {
            // Same 31-multiplier polynomial as String.hashCode, applied to sign-extended bytes,
            // e.g. "ab" gives 31 * 97 + 98 = 3105.
            h = 31 * h + buf[off++];
        }
        return h;
    }

    private boolean isStrippableLeft(byte b) {
        return strippableLeft[b & 0xff];
    }

    private boolean isStrippableRight(byte b) {
        return strippableRight[b & 0xff];
    }

    public void setStrippable(String chars, boolean left, boolean right) {
        // getBytes uses the platform default charset. Flags are only ever set here, never cleared.
        for (byte b : chars.getBytes()) {
            if (left)
                strippableLeft[b & 0xff] = true;
            if (right)
                strippableRight[b & 0xff] = true;
        }
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    @Override
    public int size() {
        return cache.size();
    }
}
