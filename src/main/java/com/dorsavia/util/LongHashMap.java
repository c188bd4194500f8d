package com.dorsavia.util;

import java.lang.reflect.Array;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Almost a mirror of {@link java.util.HashMap} but operates on long primitive
 * keys, without reliance on primitive wrappers.
 * 
 * @param <V> the object type to map to
 */
public class LongHashMap<V> implements Cloneable, Iterable<V>, LongMap<V> {

    /**
     * The default initial capacity - MUST be a power of two.
     */
    static final int DEFAULT_INITIAL_CAPACITY = 16;

    /**
     * The maximum capacity, used if a higher value is implicitly specified by
     * either of the constructors with arguments. MUST be a power of two <=
     * 1<<30.
     */
    static final int MAXIMUM_CAPACITY = 1 << 30;

    /**
     * The load factor used when none specified in constructor.
     */
    static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * The table, resized as necessary. Length MUST Always be a power of two.
     */
    transient Entry<V>[] table;

    /**
     * Created lazily by entries() and then reused. copy() clears it because the cloned reference
     * would still be bound to this map, not the copy.
     */
    private transient EntryIterable entries;

    /**
     * The number of key-value mappings contained in this map.
     */
    transient int size;

    /**
     * The next size value at which to resize (capacity * load factor).
     */
    int threshold;

    /**
     * The load factor for the hash table.
     */
    final float loadFactor;

    /**
     * The number of times this LongHashMap has been structurally modified.
     * Structural modifications are those that change the number of Mappings in
     * the LongHashMap or otherwise modify its internal structure (e.g.,
     * rehash).
     * 
     * This field is used to make iterators on Collection-views of the
     * LongHashMap fail-fast. (See ConcurrentModificationException).
     */
    transient volatile int modCount;

    /**
     * Constructs an empty <code>LongHashMap</code> with the specified initial
     * capacity and load factor.
     * 
     * @param initial_capacity the initial capacity
     * @param load_factor the load factor
     * @throws IllegalArgumentException if the initial capacity is negative or
     *         the load factor is nonpositive
     */
    public LongHashMap(long initial_capacity, float load_factor) {
        // A negative capacity is rejected. Values above MAXIMUM_CAPACITY are clamped, which keeps
        // the doubling loop below within int range.
        if (initial_capacity < 0)
            throw new IllegalArgumentException("Illegal initial capacity: "
                    + initial_capacity);
        if (initial_capacity > MAXIMUM_CAPACITY)
            initial_capacity = MAXIMUM_CAPACITY;
        // The NaN test is needed because NaN <= 0 is false and would otherwise pass.
        if (load_factor <= 0 || Float.isNaN(load_factor))
            throw new IllegalArgumentException("Illegal load factor: "
                    + load_factor);

        // Find a power of 2 >= initialCapacity
        int capacity = 1;
        // Rounds up to a power of two so indexFor can mask instead of taking a remainder. For
        // example, 100 becomes 128 and 0 becomes 1.
        while (capacity < initial_capacity)
            capacity <<= 1;

        this.loadFactor = load_factor;
        // For capacity 128 at 0.75 this is 96. A capacity of 1 gives threshold 0, so the first put
        // already doubles the table.
        threshold = (int) (capacity * load_factor);
        table = new Entry[capacity];
    }

    /**
     * Constructs an empty <tt>LongHashMap</tt> with the specified initial
     * capacity and the default load factor (0.75).
     * 
     * @param initial_capacity the initial capacity.
     * @throws IllegalArgumentException if the initial capacity is negative.
     */
    public LongHashMap(long initial_capacity) {
        this(initial_capacity, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Constructs an empty <tt>LongHashMap</tt> with the default initial
     * capacity (16) and the default load factor (0.75).
     */
    public LongHashMap() {
        this.loadFactor = DEFAULT_LOAD_FACTOR;
        // Integer arithmetic gives 12, the same value the two-argument constructor computes for 16
        // and 0.75.
        threshold = DEFAULT_INITIAL_CAPACITY * 3/4 ;
        table = new Entry[DEFAULT_INITIAL_CAPACITY];
    }

    /**
     * Applies a supplemental hash function to a given key, which defends
     * against poor quality hash functions. This is critical because LongHashMap
     * uses power-of-two length hash tables, that otherwise encounter collisions
     * for hashCodes that do not differ in lower bits.
     */
    private static int hash(long x) {
        // Folds the high 32 bits onto the low ones so keys that differ only above bit 31 can still
        // reach different buckets. Distinct keys can fold to the same int (1 and 1L<<32 both give
        // 1), which is why every lookup compares the full key along the chain.
        int h = (int) (x ^ (x >>> 32));

        // The mixing steps make the low bits kept by indexFor depend on the whole folded value.
        h += (h << 9) ^ 0xffffffff;
        h ^= (h >>> 14);
        h += (h << 4);
        h ^= (h >>> 10);
        return h;
    }

    /**
     * Returns index for hash code h.
     */
    static int indexFor(int h, int length) {
        // Valid only because length is a power of two. For example, h=37 with length 16 gives 37 &
        // 15 = 5, and a negative h still yields an index in range.
        return h & (length - 1);
    }

    /**
     * Returns the number of key-value mappings in this map.
     * 
     * @return the number of key-value mappings in this map.
     */
    public int size() {
        return size;
    }

    /**
     * Returns <code>true</code> if this map contains no key-value mappings.
     * 
     * @return <code>true</code> if this map contains no key-value mappings.
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns the value to which the specified key is mapped, or {@code null}
     * if this map contains no mapping for the key.
     * 
     * <p>More formally, if this map contains a mapping from a key {@code k} to
     * a value {@code v} such that {@code (key == k)}, then this method
     * returns {@code v}; otherwise it returns {@code null}. (There can be at
     * most one such mapping.)
     * 
     * A return value of {@code null} does not <i>necessarily</i> indicate that
     * the map contains no mapping for the key; it's also possible that the map
     * explicitly maps the key to {@code null}. The {@link #containsKey
     * containsKey} operation may be used to distinguish these two cases.
     * 
     * @see #put(long, Object)
     */
    public V get(long key) {
        int hash = hash(key);
        int i = indexFor(hash, table.length);
        Entry<V> e = table[i];
        // Chains are singly linked and end in null. The first equal key is the only one, because
        // put never stores a key twice.
        while (true) {
            if (e == null)
                return null;
            if (key == e.key)
                return e.value;
            e = e.next;
        }
    }

    /**
     * Returns <tt>true</tt> if this map contains a mapping for the specified
     * key.
     * 
     * @param key The key whose presence in this map is to be tested
     * @return <tt>true</tt> if this map contains a mapping for the specified
     *         key.
     */
    public boolean containsKey(long key) {
        int hash = hash(key);
        int i = indexFor(hash, table.length);
        Entry<V> e = table[i];
        while (e != null) {
            if (key == e.key)
                return true;
            e = e.next;
        }
        return false;
    }

    /**
     * Returns the entry associated with the specified key in the LongHashMap.
     * Returns null if the LongHashMap contains no mapping for the key.
     */
    Entry<V> getEntry(long key) {
        int hash = hash(key);
        int i = indexFor(hash, table.length);
        Entry<V> e = table[i];
        while (e != null && !(key == e.key))
            e = e.next;
        return e;
    }

    /**
     * Associates the specified value with the specified key in this map. If the
     * map previously contained a mapping for the key, the old value is
     * replaced.
     * 
     * @param key key with which the specified value is to be associated
     * @param value value to be associated with the specified key
     * @return the previous value associated with <tt>key</tt>, or <tt>null</tt>
     *         if there was no mapping for <tt>key</tt>. (A <tt>null</tt>
     *         return can also indicate that the map previously associated
     *         <tt>null</tt> with <tt>key</tt>.)
     */
    public V put(long key, V value) {
        int hash = hash(key);
        int i = indexFor(hash, table.length);
        // An existing key only has its value replaced. This is not a structural change, so
        // modCount stays and open iterators remain valid.
        for (Entry<V> e = table[i]; e != null; e = e.next) {
            if (key == e.key) {
                V old_value = e.value;
                e.value = value;
                return old_value;
            }
        }

        // modCount is bumped before addEntry, which may also resize, so iterators created earlier
        // fail on their next step.
        modCount++;
        addEntry(key, value, i);
        return null;
    }

    /**
     * Rehashes the contents of this map into a new array with a larger
     * capacity. This method is called automatically when the number of keys in
     * this map reaches its threshold.
     * 
     * If current capacity is MAXIMUM_CAPACITY, this method does not resize the
     * map, but sets threshold to Integer.MAX_VALUE. This has the effect of
     * preventing future calls.
     * 
     * @param new_capacity the new capacity, MUST be a power of two; must be
     *        greater than current capacity unless current capacity is
     *        MAXIMUM_CAPACITY (in which case value is irrelevant).
     */
    void resize(int new_capacity) {
        Entry<V>[] old_table = table;
        long old_capacity = old_table.length;
        // At the maximum the table stops growing. Threshold MAX_VALUE keeps addEntry from calling
        // resize again, and chains just get longer.
        if (old_capacity == MAXIMUM_CAPACITY) {
            threshold = Integer.MAX_VALUE;
            return;
        }

        Entry<V>[] new_table = new Entry[new_capacity];
        // Every entry must be re-bucketed because indexFor depends on the table length.
        transfer(new_table);
        table = new_table;
        // For example, doubling 16 to 32 at 0.75 raises the threshold from 12 to 24.
        threshold = (int) (new_capacity * loadFactor);
    }

    /**
     * Transfers all entries from current table to newTable.
     */
    void transfer(Entry<V>[] new_table) {
        Entry<V>[] src = table;
        int new_capacity = new_table.length;
        for (int j = 0; j < src.length; j++) {
            Entry<V> e = src[j];
            if (e != null) {
                // Each old slot is cleared, so the old array holds no entries once transfer
                // finishes.
                src[j] = null;
                do {
                    Entry<V> next = e.next;
                    int i = indexFor(hash(e.key), new_capacity);
                    // Entries are pushed onto the front of their new bucket, so order within a
                    // chain can reverse.
                    e.next = new_table[i];
                    new_table[i] = e;
                    e = next;
                } while (e != null);
            }
        }
    }

    /**
     * Removes the mapping for this key from this map if present.
     * 
     * @param key key whose mapping is to be removed from the map
     * @return the previous value associated with <tt>key</tt>, or <tt>null</tt>
     *         if there was no mapping for <tt>key</tt>. (A <tt>null</tt>
     *         return can also indicate that the map previously associated
     *         <tt>null</tt> with <tt>key</tt>.)
     */
    public V remove(long key) {
        Entry<V> e = removeEntryForKey(key);
        return (e == null ? null : e.value);
    }

    /**
     * Removes and returns the entry associated with the specified key in the
     * LongHashMap. Returns null if the LongHashMap contains no mapping for this
     * key.
     */
    Entry<V> removeEntryForKey(long key) {
        int hash = hash(key);
        int i = indexFor(hash, table.length);
        Entry<V> prev = table[i];
        Entry<V> e = prev;

        while (e != null) {
            Entry<V> next = e.next;
            if (key == e.key) {
                modCount++;
                size--;
                // prev equals e only while e is still the bucket head, in which case the head slot
                // itself must be relinked.
                if (prev == e)
                    table[i] = next;
                else
                    prev.next = next;
                return e;
            }
            prev = e;
            e = next;
        }

        // e is null here, so a missing key returns null without touching size or modCount.
        return e;
    }

    /**
     * Removes all of the mappings from this map. The map will be empty after
     * this call returns.
     */
    public void clear() {
        // The table length and threshold stay as they are; only the buckets are emptied.
        modCount++;
        Entry<V>[] tab = table;
        for (int i = 0; i < tab.length; i++)
            tab[i] = null;
        size = 0;
    }

    /**
     * Returns <tt>true</tt> if this map maps one or more keys to the specified
     * value.
     * 
     * @param value value whose presence in this map is to be tested
     * @return <tt>true</tt> if this map maps one or more keys to the specified
     *         value.
     */
    public boolean containsValue(V value) {
        // Null is handled separately because value.equals would throw on a null value.
        if (value == null)
            return containsNullValue();

        Entry<V>[] tab = table;
        for (int i = 0; i < tab.length; i++)
            for (Entry<V> e = tab[i]; e != null; e = e.next)
                if (value.equals(e.value))
                    return true;
        return false;
    }

    /**
     * Special-case code for containsValue with null argument
     */
    boolean containsNullValue() {
        Entry<V>[] tab = table;
        for (int i = 0; i < tab.length; i++)
            for (Entry<V> e = tab[i]; e != null; e = e.next)
                if (e.value == null)
                    return true;
        return false;
    }

    /**
     * Chain node. key is final, so the bucket of an entry only changes through resize, which
     * recomputes it from the key.
     */
    static class Entry<V> implements LongMap.Entry<V> {
        final long key;
        V value;
        LongHashMap.Entry<V> next;

        /**
         * Creates new entry.
         */
        Entry(long k, V v, LongHashMap.Entry<V> n) {
            value = v;
            next = n;
            key = k;
        }

        /**
         * Returns key corresponding to this entry.
         * 
         * @return key corresponding to this entry
         */
        public long getKey() {
            return key;
        }

        /**
         * Returns value corresponding to this entry. If the mapping has been
         * removed from the backing map (by the iterator's
         * <tt>remove</tt> operation), the results of this call are undefined.
         * 
         * @return the value corresponding to this entry
         */
        public V getValue() {
            return value;
        }

        /**
         * Replaces the value corresponding to this entry with the specified
         * value. (Writes through to the map.) The behavior
         * of this call is undefined if the mapping has already been removed
         * from the map (by the iterator's <tt>remove</tt> operation).
         * 
         * @param value_new new value to be stored in this entry
         * @return old value corresponding to the entry
         */
        public V setValue(V value_new) {
            V oldValue = value;
            this.value = value_new;
            return oldValue;
        }

        /**
         * Equal when both key and value match; only LongHashMap.Entry objects can compare equal.
         */
        public boolean equals(Object o) {
            if (!(o instanceof Entry))
                return false;
            Entry<V> e = (Entry<V>) o;
            if (key == e.key) {
                Object v1 = getValue();
                Object v2 = e.getValue();
                if (v1 == v2 || (v1 != null && v1.equals(v2)))
                    return true;
            }
            return false;
        }

        public int hashCode() {
            // Applies the same high/low fold as hash() to the key, XORed with the value hash, so
            // equal entries give equal codes.
            return (int) (key ^ (key >>> 32))
                    ^ (value == null ? 0 : value.hashCode());
        }

        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * Adds a new entry with the specified key and value to the
     * specified bucket. It is the responsibility of this method to resize the
     * table if appropriate.
     */
    void addEntry(long key, V value, int bucket_index) {
        table[bucket_index] = new Entry<V>(key, value, table[bucket_index]);
        // The test uses the size before the increment. With capacity 16 and threshold 12, the
        // insert that makes size 13 doubles the table to 32.
        if (size++ >= threshold)
            resize(2 * table.length);
    }

    /**
     * Returns an array containing all primitive longs contained in this map's
     * keys.
     * 
     * @return an array containing all long keys in the map (in no particular
     *         order)
     */
    public long[] getKeyArray() {
        // An empty map returns Empty.LONG_ARRAY instead of allocating.
        if (size == 0)
            return Empty.LONG_ARRAY;

        // The iterator visits exactly size entries, so the array is filled without gaps.
        long[] arr = new long[size];
        KeyIterator it = new KeyIterator();
        for (int i = 0; it.hasNext(); i++)
            arr[i] = it.nextLong();

        return arr;
    }

    /**
     * Returns a new LongIterator that uses primitive longs for its keys.
     * 
     * @return a new iterator over the map's keys that does not use Long
     *         indirection.
     */
    public LongIterator keys() {
        return new KeyIterator();
    }

    /**
     * Returns a new Iterator for this LongHashMap's values.
     * 
     * @return Iterator
     */
    public Iterator<V> values() {
        return new ValueIterator();
    }

    /**
     * An Iterable for this LongHashMap's entry objects.
     * 
     * @return Iterable over the map's keys and values
     */
    public Iterable<LongMap.Entry<V>> entries() {
        // The same Iterable is returned on every call, but each iterator() call starts a fresh
        // EntryIterator.
        if (entries == null)
            entries = new EntryIterable();
        return entries;
    }

    /**
     * Returns an iterator that returns the map's keys as primitive longs. *USE
     * CAUTION** - internal use only! This iterator does not check for
     * concurrent modifications of the map.
     */
    public LongIterator unsafeKeys() {
        return new UnsafeKeyIterator();
    }

    class ValueIterator extends HashIterator<V> implements Iterator<V> {
        public V next() {
            return nextEntry().value;
        }
    }

    class KeyIterator extends HashIterator<Long> implements LongIterator {
        public long nextLong() {
            return nextEntry().key;
        }

        /**
         * Boxes the key; nextLong avoids the Long.
         */
        public Long next() {
            return nextLong();
        }
    }

    class UnsafeKeyIterator extends UnsafeHashIterator implements LongIterator {
        public long nextLong() {
            return nextEntry().key;
        }

        public Long next() {
            return nextLong();
        }
    }

    class EntryIterator extends HashIterator<LongMap.Entry<V>> implements
            Iterator<LongMap.Entry<V>> {
        public LongMap.Entry<V> next() {
            return nextEntry();
        }
    }

    private class EntryIterable implements Iterable<LongMap.Entry<V>> {
        public Iterator<LongMap.Entry<V>> iterator() {
            return new EntryIterator();
        }
    }

    /**
     * Base of the fail-fast iterators. index always points one past the bucket holding next, and
     * next is null once all buckets are scanned.
     */
    abstract class HashIterator<T> {
        Entry<V> next; // next entry to return
        long expectedModCount; // For fast-fail
        int index; // current slot
        Entry<V> current; // current entry

        HashIterator() {
            // Captured once. Any structural change made through the map rather than this iterator
            // makes the next step throw.
            expectedModCount = modCount;
            // An empty map skips the scan and leaves next null, so hasNext is false at once.
            if (size > 0) { // advance to first entry
                Entry<V>[] t = table;
                while (index < t.length && (next = t[index++]) == null)
                    ;
            }
        }

        public final boolean hasNext() {
            return next != null;
        }

        final Entry<V> nextEntry() {
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
            Entry<V> e = current = next;
            if (e == null)
                throw new NoSuchElementException();
            // Continues along the current chain first, then scans later buckets for the next
            // non-empty one.
            if ((next = e.next) == null) {
                Entry<V>[] t = table;
                while (index < t.length && (next = t[index++]) == null)
                    ;
            }
            return e;
        }

        public void remove() {
            // current is nulled after each removal, so two remove calls without next in between
            // throw IllegalStateException.
            if (current == null)
                throw new IllegalStateException();
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
            long k = current.key;
            current = null;
            // next was already captured, so unlinking current does not disturb the traversal.
            LongHashMap.this.removeEntryForKey(k);
            // Resynchronises with the map so this iterator's own removal does not count as a
            // concurrent change.
            expectedModCount = modCount;
        }

    }

    // Iterator without the fail-fast modification checks.
    private abstract class UnsafeHashIterator {
        Entry<V> next; // next entry to return
        int index; // current slot
        Entry<V> current; // current entry

        UnsafeHashIterator() {
            if (size > 0) { // advance to first entry
                Entry<V>[] t = table;
                while (index < t.length && (next = t[index++]) == null)
                    ;
            }
        }

        public final boolean hasNext() {
            return next != null;
        }

        final Entry<V> nextEntry() {
            Entry<V> e = current = next;
            if (e == null)
                throw new NoSuchElementException();
            if ((next = e.next) == null) {
                Entry<V>[] t = table;
                while (index < t.length && (next = t[index++]) == null)
                    ;
            }
            return e;
        }

        public void remove() {
            if (current == null)
                throw new IllegalStateException();
            long k = current.key;
            current = null;
            LongHashMap.this.removeEntryForKey(k);
        }

    }

    /**
     * Returns a shallow copy of this <tt>LongHashMap</tt> instance: the keys
     * and values themselves are not cloned.
     * 
     * @return a shallow copy of this map.
     */
    public Object clone() {
        return copy();
    }

    public LongHashMap<V> copy() {

        LongHashMap<V> result = null;

        try {
            // super.clone copies loadFactor and threshold. The new table has the same length, so
            // the copied threshold still matches it.
            result = (LongHashMap<V>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        // The copy gets a fresh table filled by put, so it shares no Entry objects with this map;
        // the values themselves are shared.
        result.table = new Entry[table.length];
        result.modCount = 0;
        result.size = 0;
        result.entries = null;

        LongHashMap<V>.KeyIterator it = new KeyIterator();

        while (it.hasNext()) {

            // nextEntry is used instead of nextLong so the value comes with the key in one step.
            Entry<V> e = it.nextEntry();
            result.put(e.key, e.value);
        }

        return result;
    }

    /**
     * Copies all of the mappings from the specified map to this map. These
     * mappings will replace any mappings that this map had for any of the keys
     * currently in the specified map.
     * 
     * @param m mappings to be stored in this map
     * @throws NullPointerException if the specified map is null
     */
    public void putAll(LongMap<? extends V> m) {
        long addSize = m.size();

        if (addSize == 0)
            return;

        // Sizes the table once instead of doubling repeatedly during the puts. For example, 100
        // incoming entries at 0.75 give a target of 134, so a 16-slot table goes straight to 256.
        if (addSize > threshold) {
            int targetCapacity = (int) (addSize / loadFactor + 1);
            if (targetCapacity > MAXIMUM_CAPACITY)
                targetCapacity = MAXIMUM_CAPACITY;
            int newCapacity = table.length;
            while (newCapacity < targetCapacity)
                newCapacity <<= 1;
            if (newCapacity > table.length)
                resize(newCapacity);
        }

        LongIterator it = m.keys();

        while (it.hasNext()) {
            long key = it.nextLong();

            // put overwrites the values of keys already present.
            put(key, m.get(key));
        }
    }

    public Iterator<V> iterator() {
        return values();
    }

    public boolean equals(Object o) {
        if (!(o instanceof LongHashMap))
            return false;
        LongHashMap<?> m = (LongHashMap<?>) o;
        // With equal sizes, finding every key of m here with an equal value means both maps hold
        // the same key set.
        if (size != m.size)
            return false;

        LongIterator it = m.keys();
        while (it.hasNext()) {
            long key = it.nextLong();
            // containsKey is checked first because get returns null both for a missing key and for
            // a key mapped to null.
            if (!containsKey(key))
                return false;

            if (!CompareUtils.equals(m.get(key), this.get(key)))
                return false;

        }

        return true;
    }

    public int hashCode() {
        // Sums only the value hashes, so the result does not depend on iteration order and keys do
        // not contribute.
        int h = 0;
        Iterator<V> i = values();
        while (i.hasNext()) {
            V v = i.next();
            h += v == null ? 0 : v.hashCode();
        }
        return h;
    }

    public boolean strongEquals(Object o) {
        if (!(o instanceof LongHashMap))
            return false;
        LongHashMap<?> m = (LongHashMap<?>) o;
        if (size != m.size)
            return false;

        LongIterator it = m.keys();
        while (it.hasNext()) {
            long key = it.nextLong();
            if (!containsKey(key))
                return false;

            if (!CompatUtil.strongEquals(m.get(key), this.get(key)))
                return false;

        }

        return true;
    }

    /**
     * Fills an array with values from the map. If arr is too short, creates
     * an array with the necessary component type and size using reflection.
     * 
     * @param arr The array to fill
     * @return arr if could be filled or else a newly-created array.
     * @throws NullPointerException if arr is null
     */
    @SuppressWarnings("unchecked")
    public V[] toArray(V[] arr) {
        // A larger arr is filled from index 0, and the slots after size are left as they were.
        if (arr.length < size())
            arr = (V[]) Array.newInstance(arr.getClass()
                    .getComponentType(), size());
        int i = 0;
        for (Iterator<V> it = iterator(); it.hasNext();)
            arr[i++] = it.next();
        return arr;
    }

    /**
     * Returns a string representation of this map. The string representation
     * consists of a list of key-value mappings in the order returned by the
     * map's <tt>keys()</tt> iterator, enclosed in braces
     * (<tt>"{}"</tt>). Adjacent mappings are separated by the characters
     * <tt>", "</tt> (comma and space). Each key-value mapping is rendered as
     * the key followed by an equals sign (<tt>"="</tt>) followed by the
     * associated value. Keys and values are converted to strings as by <code>
     * String.valueOf(long)</code> and <code>String.valueOf(Object)</code>.
     * 
     * @return a String representation of this map.
     */
    public String toString() {
        StringBuilder buf = new StringBuilder(size() * 20); // 20 chars per entry
        buf.append('{');

        for (LongIterator i = keys(); i.hasNext();) {

            long key = i.next().longValue();
            V value = this.get(key);

            buf.append(key).append('=');
            // A map holding itself as a value prints a placeholder instead of recursing.
            if (value == this)
                buf.append("(this longHashMap)"); // prevent stack overflow
            else
                buf.append(value);

            if (i.hasNext())
                buf.append(", ");
        }

        buf.append('}');
        return buf.toString();
    }
}
