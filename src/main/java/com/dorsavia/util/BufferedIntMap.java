package com.dorsavia.util;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * IntMap for small dense keys: keys from {@code first} on are slots of an array that grows as
 * needed; keys below first or far beyond the array go to a hash map.
 */
public class BufferedIntMap<V> extends AbstractIntMap<V> {

    private static final Object NULL = new Object();
    private static final int MAX_SLOTS = 1 << 16;

    private final int first;
    private Object[] slots;
    private int size;
    private IntHashMap2<V> others;

    public BufferedIntMap(int first, int capacity) {
        this.first = first;
        this.slots = new Object[Math.max(capacity, 1)];
    }

    private long offset(int key) {
        return (long) key - first;
    }

    @SuppressWarnings("unchecked")
    private static <V> V unmask(Object o) {
        return o == NULL ? null : (V) o;
    }

    @Override
    public V get(int key) {
        long i = offset(key);
        if (i >= 0 && i < slots.length)
            return unmask(slots[(int) i]);
        return others == null ? null : others.get(key);
    }

    @Override
    public boolean containsKey(int key) {
        long i = offset(key);
        if (i >= 0 && i < slots.length)
            return slots[(int) i] != null;
        return others != null && others.containsKey(key);
    }

    @Override
    public V put(int key, V value) {
        long i = offset(key);
        if (i >= slots.length && i < MAX_SLOTS)
            slots = Arrays.copyOf(slots, (int) Math.min(MAX_SLOTS, Math.max(i + 1, slots.length * 2L)));
        if (i >= 0 && i < slots.length) {
            Object old = slots[(int) i];
            slots[(int) i] = value == null ? NULL : value;
            if (old == null)
                size++;
            return unmask(old);
        }
        if (others == null)
            others = new IntHashMap2<>();
        return others.put(key, value);
    }

    @Override
    public V remove(int key) {
        long i = offset(key);
        if (i >= 0 && i < slots.length) {
            Object old = slots[(int) i];
            slots[(int) i] = null;
            if (old != null)
                size--;
            return unmask(old);
        }
        return others == null ? null : others.remove(key);
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
        size = 0;
        others = null;
    }

    @Override
    public int size() {
        return size + (others == null ? 0 : others.size());
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public int[] getKeyArray() {
        int[] res = new int[size()];
        int n = 0;
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != null)
                res[n++] = first + i;
        if (others != null)
            System.arraycopy(others.getKeyArray(), 0, res, n, others.size());
        return res;
    }

    /** Iterates over the keys present at the call. */
    @Override
    public IntIterator keys() {
        int[] keys = getKeyArray();
        return new IntIterator() {
            int pos;

            @Override
            public int nextInt() {
                if (pos >= keys.length)
                    throw new NoSuchElementException();
                return keys[pos++];
            }

            @Override
            public Integer next() {
                return nextInt();
            }

            @Override
            public boolean hasNext() {
                return pos < keys.length;
            }

            @Override
            public void remove() {
                if (pos == 0)
                    throw new IllegalStateException();
                BufferedIntMap.this.remove(keys[pos - 1]);
            }
        };
    }

    @Override
    public IntIterator unsafeKeys() {
        return keys();
    }

    @Override
    public Iterable<Entry<V>> entries() {
        return () -> new java.util.Iterator<Entry<V>>() {
            final IntIterator it = keys();

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Entry<V> next() {
                int k = it.nextInt();
                return new ArrayIntMap.ImmutableEntry<>(k, get(k));
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public BufferedIntMap<V> clone() {
        BufferedIntMap<V> res = (BufferedIntMap<V>) super.clone();
        res.slots = slots.clone();
        res.others = others == null ? null : others.copy();
        return res;
    }

    @Override
    public BufferedIntMap<V> copy() {
        return clone();
    }
}
