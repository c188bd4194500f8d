package com.dorsavia.util;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Chained hash map on int primitive keys, the int counterpart of {@link LongHashMap}.
 * Not synchronized.
 */
public class IntHashMap2<V> extends AbstractIntMap<V> {

    static final class Node<V> implements IntMap.Entry<V> {
        final int key;
        V value;
        Node<V> next;

        Node(int key, V value, Node<V> next) {
            this.key = key;
            this.value = value;
            this.next = next;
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

    private Node<V>[] table;
    private int size;
    private int threshold;
    private int modCount;
    private final float loadFactor;

    public IntHashMap2() {
        this(16);
    }

    public IntHashMap2(int capacity) {
        this(capacity, 0.75f);
    }

    @SuppressWarnings("unchecked")
    public IntHashMap2(int capacity, float loadFactor) {
        if (capacity < 0)
            throw new IllegalArgumentException("Illegal initial capacity: " + capacity);
        if (loadFactor <= 0 || Float.isNaN(loadFactor))
            throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
        int c = 1;
        while (c < capacity && c < 1 << 30)
            c <<= 1;
        this.loadFactor = loadFactor;
        table = new Node[c];
        threshold = (int) (c * loadFactor);
    }

    private static int index(int key, int length) {
        int h = key * 0x9E3779B9;
        return (h ^ (h >>> 16)) & (length - 1);
    }

    private Node<V> node(int key) {
        for (Node<V> e = table[index(key, table.length)]; e != null; e = e.next)
            if (e.key == key)
                return e;
        return null;
    }

    @Override
    public V get(int key) {
        Node<V> e = node(key);
        return e == null ? null : e.value;
    }

    @Override
    public boolean containsKey(int key) {
        return node(key) != null;
    }

    @Override
    public V put(int key, V value) {
        int i = index(key, table.length);
        for (Node<V> e = table[i]; e != null; e = e.next) {
            if (e.key == key) {
                V old = e.value;
                e.value = value;
                return old;
            }
        }
        modCount++;
        table[i] = new Node<>(key, value, table[i]);
        if (++size > threshold)
            resize();
        return null;
    }

    @SuppressWarnings("unchecked")
    private void resize() {
        Node<V>[] old = table;
        if (old.length == 1 << 30) {
            threshold = Integer.MAX_VALUE;
            return;
        }
        Node<V>[] t = new Node[old.length * 2];
        for (Node<V> e : old) {
            while (e != null) {
                Node<V> n = e.next;
                int i = index(e.key, t.length);
                e.next = t[i];
                t[i] = e;
                e = n;
            }
        }
        table = t;
        threshold = (int) (t.length * loadFactor);
    }

    @Override
    public V remove(int key) {
        int i = index(key, table.length);
        for (Node<V> e = table[i], prev = null; e != null; prev = e, e = e.next) {
            if (e.key == key) {
                if (prev == null)
                    table[i] = e.next;
                else
                    prev.next = e.next;
                size--;
                modCount++;
                return e.value;
            }
        }
        return null;
    }

    @Override
    public void clear() {
        modCount++;
        Arrays.fill(table, null);
        size = 0;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public int[] getKeyArray() {
        int[] res = new int[size];
        int n = 0;
        for (Node<V> e : table)
            for (; e != null; e = e.next)
                res[n++] = e.key;
        return res;
    }

    @Override
    public int getCollisions() {
        int c = 0;
        for (Node<V> e : table)
            if (e != null)
                for (e = e.next; e != null; e = e.next)
                    c++;
        return c;
    }

    private class Itr {
        private Node<V> next, current;
        private int idx;
        private int expected = modCount;

        Itr() {
            advance();
        }

        private void advance() {
            while (next == null && idx < table.length)
                next = table[idx++];
        }

        public boolean hasNext() {
            return next != null;
        }

        Node<V> nextNode() {
            if (modCount != expected)
                throw new ConcurrentModificationException();
            Node<V> e = next;
            if (e == null)
                throw new NoSuchElementException();
            current = e;
            next = e.next;
            advance();
            return e;
        }

        public void remove() {
            if (current == null)
                throw new IllegalStateException();
            IntHashMap2.this.remove(current.key);
            current = null;
            expected = modCount;
        }
    }

    private class KeyItr extends Itr implements IntIterator {
        @Override
        public int nextInt() {
            return nextNode().key;
        }

        @Override
        public Integer next() {
            return nextInt();
        }
    }

    @Override
    public IntIterator keys() {
        return new KeyItr();
    }

    @Override
    public IntIterator unsafeKeys() {
        return new KeyItr();
    }

    public Iterator<V> values() {
        class ValItr extends Itr implements Iterator<V> {
            @Override
            public V next() {
                return nextNode().value;
            }
        }
        return new ValItr();
    }

    @Override
    public Iterator<V> iterator() {
        return values();
    }

    @Override
    public Iterable<Entry<V>> entries() {
        class EntryItr extends Itr implements Iterator<Entry<V>> {
            @Override
            public Entry<V> next() {
                return nextNode();
            }
        }
        return EntryItr::new;
    }

    @Override
    public void visit(Visitor<V> visitor, Object context) {
        for (Node<V> e : table)
            for (; e != null; e = e.next)
                visitor.onEntry(e.key, e.value, context);
    }

    /** A copy with its own nodes; the values are shared. */
    @Override
    @SuppressWarnings("unchecked")
    public IntHashMap2<V> copy() {
        IntHashMap2<V> res = (IntHashMap2<V>) super.clone();
        res.table = new Node[table.length];
        res.size = 0;
        res.modCount = 0;
        for (Node<V> e : table)
            for (; e != null; e = e.next)
                res.put(e.key, e.value);
        return res;
    }

    @Override
    public IntHashMap2<V> clone() {
        return copy();
    }
}
