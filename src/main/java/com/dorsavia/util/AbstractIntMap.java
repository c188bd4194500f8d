/*
 * Supplies IntMap behaviour built only on keys(), get, put, size and containsKey, so a subclass
 * mainly provides storage. Iteration, bulk copy, visiting, array export and printing all walk
 * keys() and call get once per key. The LazyCloneable state hooks are no-ops here, and subclasses
 * with their own arrays override them.
 */
package com.dorsavia.util;

import java.lang.reflect.Array;
import java.util.Iterator;

public abstract class AbstractIntMap<V> extends LazyCloneable implements IntMap<V>, Stringable {

    @Override
    public void putAll(IntMap<? extends V> map) {
        IntIterator it = map.keys();
        while (it.hasNext()) {
            int key = it.nextInt();
            // Copies entry by entry through this map's put, so an existing key takes the value
            // from map.
            put(key, map.get(key));
        }
    }

    @Override
    public Iterator<V> iterator() {
        return new Iterator<V>() {
            IntIterator it = keys();

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public V next() {
                // it.next() returns a boxed key that is unboxed for get. Removal is not supported
                // through this view.
                return get(it.next());
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public void store(int key, V value) {
        put(key, value);
    }

    @Override
    public IntMap<V> clone() {
        try {
            // Copying is delegated to LazyCloneable. Its checked CloneNotSupportedException is
            // rethrown unchecked through ExceptionUtils.asRuntime.
            return (IntMap) super.clone();
        } catch (CloneNotSupportedException e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    @Override
    public void visit(Visitor<V> visitor, Object context) {
        IntIterator it = keys();
        while (it.hasNext()) {
            int key = it.nextInt();
            visitor.onEntry(key, get(key), context);
        }
    }

    @Override
    public void typedVisit(TypedVisitor<V> visitor, Object context) {
        IntIterator it = keys();
        while (it.hasNext()) {
            int key = it.nextInt();
            visitor.onEntry(key, get(key), context);
        }
    }

    @Override
    public V[] toArray(V[] arr) {
        return toArray(this, arr);
    }

    @SuppressWarnings("unchecked")
    public static <V> V[] toArray(IntMap<V> map, V[] arr) {
        // A too-small array is replaced by a new one of the same component type and exactly size()
        // long. A larger array is filled from index 0 and its remaining slots keep their old
        // contents: 3 values written into a length-5 array leave slots 3 and 4 as they were.
        if (arr.length < map.size()) {
            arr = (V[]) Array.newInstance(arr.getClass().getComponentType(), map.size());
        }
        int i = 0;
        for (Iterator<V> it = map.iterator(); it.hasNext(); ) {
            arr[i++] = it.next();
        }
        return arr;
    }

    @Override
    public String toString() {
        // The initial capacity guesses about 20 characters per entry.
        return append(new StringBuilder(size() * 20)).toString();
    }

    @Override
    public StringBuilder append(StringBuilder sb) {
        sb.append('{');
        IntIterator i = keys();
        // hasNext is read again after each entry so that ", " is written only between entries.
        for (boolean hasNext = i.hasNext(); hasNext; ) {
            int key = i.next();
            V value = get(key);
            sb.append(key).append('=');
            // A map that holds itself as a value prints a marker instead of calling its own
            // toString, which would recurse without end.
            if (value == this) {
                sb.append("(this ").append(getClass().getSimpleName()).append(')');
            } else {
                sb.append(value);
            }
            hasNext = i.hasNext();
            if (hasNext) {
                sb.append(", ");
            }
        }
        sb.append('}');
        return sb;
    }

    @Override
    public int getCollisions() {
        return -1;
    }

    @Override
    public V putIfAbsent(int key, V value) {
        // Returns the existing value when the key is present. Otherwise it returns whatever put
        // returns for the new key.
        return containsKey(key) ? get(key) : put(key, value);
    }

    @Override
    public boolean containsValue(V value) {
        // Values are first copied into a fresh array and then compared with CompareUtils.equals,
        // so each call is a linear scan plus an allocation.
        for (Object o : toArray((V[]) new Object[size()])) {
            if (CompareUtils.equals(value, o))
                return true;
        }
        return false;
    }

    @Override
    protected void resetState() {
    }

    @Override
    protected void cloneState() {
    }

    @Override
    protected void clearState() {
    }

}
