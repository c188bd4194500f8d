/*
 * Stores int keys and their values in two parallel arrays, filled from index 0 up to position,
 * with no hashing or ordering. Every lookup, put and remove is therefore a linear scan over the
 * filled part. Removal moves the last entry into the freed slot, so iteration order changes after
 * removals. The key, value and entry iterators read the arrays live and support remove during
 * iteration.
 */
package com.dorsavia.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

public class ArrayIntMap<V> extends AbstractIntMap<V> {

    private int[] keyArray;
    private Object[] valArray;
    private transient EntryIterable entries;
    private int position;

    public ArrayIntMap() {
        this(16);
    }

    /**
     * A non-positive capacity falls back to 4 instead of failing.
     */
    public ArrayIntMap(int capacity) {
        if (capacity <= 0) {
            capacity = 4;
        }
        valArray = new Object[capacity];
        keyArray = new int[capacity];
    }

    @Deprecated
    public ArrayIntMap(int capacity, int nullValue) {
        // ignore nullValue
        this(capacity);
    }

    @Override
    public void clear() {
        position = 0;
        reset();
    }

    @Override
    protected void clearState() {
        // Keeps the existing arrays and only drops value references. resetState below allocates a
        // fresh value array of the same length instead.
        Arrays.fill(valArray, null);
    }

    @Override
    protected void resetState() {
        valArray = new Object[valArray.length];
    }

    @Override
    public boolean containsKey(int key) {
        for (int i = 0; i < position; i++) {
            if (keyArray[i] == key) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsValue(V value) {
        for (int i = 0; i < position; i++) {
            // Uses equality comparison, like the CompareUtils.equals check in AbstractIntMap, so
            // an equal but distinct value is found.
            if (Objects.equals(valArray[i], value)) return true;
        }
        return false;
    }

    @Override
    public void visit(Visitor<V> visitor, Object context) {
        for (int i = 0; i < position; i++) {
            visitor.onEntry(keyArray[i], (V) valArray[i], context);
        }
    }

    @Override
    public void typedVisit(TypedVisitor<V> visitor, Object context) {
        for (int i = 0; i < position; i++) {
            visitor.onEntry(keyArray[i], valArray[i], context);
        }
    }

    /**
     * Returns null both for a missing key and for a key mapped to null; containsKey tells the two
     * apart.
     */
    @Override
    public V get(int key) {
        for (int i = 0; i < position; i++) {
            if (keyArray[i] == key) {
                return (V) valArray[i];
            }
        }
        return null;
    }


    @Override
    public int[] getKeyArray() {
        // Returns a copy trimmed to the live entries, or the shared Empty.INT_ARRAY when the map
        // is empty.
        if (position == 0) return Empty.INT_ARRAY;
        return Arrays.copyOf(keyArray, position);
    }

    @Override
    public boolean isEmpty() {
        return position == 0;
    }

    @Override
    public V put(int key, V value) {
        // Whenever sharedReferences is set, the inherited beforeWrite hook runs before any array
        // is changed; removeAt does the same.
        if (sharedReferences != null) beforeWrite();
        int pos = search(key);
        if (pos >= 0) {
            Object old = valArray[pos];
            valArray[pos] = value;
            return (V) old;
        } else {
            pos = position++;
            // Full arrays grow to length * 2 + 1, for example 16, then 33, then 67.
            if (pos == keyArray.length) {
                keyArray = Arrays.copyOf(keyArray, keyArray.length * 2 + 1);
                valArray = Arrays.copyOf(valArray, valArray.length * 2 + 1);
            }
            keyArray[pos] = key;
            valArray[pos] = value;
            return null;
        }
    }

    private int search(int key) {
        for (int i = 0; i < position; i++) {
            if (keyArray[i] == key) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public V remove(int key) {
        for (int i = 0; i < position; i++) {
            if (keyArray[i] == key) {
                return removeAt(i);
            }
        }
        return null;
    }

    private V removeAt(int i) {
        if (sharedReferences != null) beforeWrite();
        Object old = valArray[i];
        // The last entry fills the hole, so removal is constant time after the search but reorders
        // entries: removing key 1 from [1, 2, 3] leaves [3, 2]. The vacated last value slot is
        // nulled so the removed value is not retained.
        int last = --position;
        if (i == last) {
            valArray[i] = null;
        } else {
            valArray[i] = valArray[last];
            keyArray[i] = keyArray[last];
            valArray[last] = null;

        }
        return (V) old;
    }

    @Override
    public int size() {
        return position;
    }

    @Override
    public IntIterator keys() {
        return new KeyIter();
    }

    @Override
    public IntIterator unsafeKeys() {
        // Returns the same live iterator as keys(); neither takes a snapshot.
        return new KeyIter();
    }

    @Override
    public Iterable<Entry<V>> entries() {
        // The Iterable is created once and cached, but each iterator() call still returns a fresh
        // EntryIter.
        return entries == null ? (entries = new EntryIterable()) : entries;
    }

    @Override
    public Iterator<V> iterator() {
        return new ValIter();
    }

    /**
     * Shared cursor for the key, value and entry iterators. pos is the next slot to read. prev is
     * the slot last returned, or -1 before the first next and after a remove.
     */
    class Itr {
        int pos;
        private int prev = -1;

        public int nextInt() {
            return keyArray[next0()];
        }

        public V nextValue() {
            int res = next0();
            return (V) valArray[res];
        }

        int next0() {
            if (pos >= position) throw new NoSuchElementException();
            prev = pos++;
            return prev;
        }

        public boolean hasNext() {
            return pos < position;
        }

        public void remove() {
            if (prev == -1) throw new IllegalStateException();
            ArrayIntMap.this.removeAt(prev);
            prev = -1;
            // Stepping pos back means the entry that removeAt just moved into prev is visited
            // next. In [1, 2, 3], removing after next() returned 1 puts 3 into slot 0, and the
            // following next() returns 3.
            pos--;
        }
    }

    class ValIter extends Itr implements Iterator<V> {
        @Override
        public V next() {
            return nextValue();
        }
    }

    class KeyIter extends Itr implements IntIterator {
        @Override
        public Integer next() {
            return nextInt();
        }
    }


    /**
     * Holds one key/value pair as read at that moment; later changes to the map do not alter an
     * entry already returned.
     */
    static class ImmutableEntry<V> implements IntMap.Entry<V> {
        private final int key;
        private final V value;

        ImmutableEntry(int key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public int getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    class EntryIter extends Itr implements Iterator<Entry<V>> {
        @Override
        public Entry<V> next() {
            int res = next0();
            return new ImmutableEntry<>(keyArray[res], (V) valArray[res]);
        }
    }

    private class EntryIterable implements Iterable<Entry<V>> {
        @Override
        public Iterator<Entry<V>> iterator() {
            return new EntryIter();
        }
    }

    @Override
    protected void cloneState() {
        // Replaces both arrays with shallow copies, so this map no longer shares them with the map
        // it was cloned from or into. The stored values themselves remain shared.
        keyArray = keyArray.clone();
        valArray = valArray.clone();
    }

    /**
     * Alias for {@link #clone()}
     */
    @Override
    public ArrayIntMap<V> copy() {
        return clone();
    }

    @Override
    public ArrayIntMap<V> clone() {
        ArrayIntMap<V> res = (ArrayIntMap<V>) super.clone();
        prepareClone(res);
        return res;
    }

}
