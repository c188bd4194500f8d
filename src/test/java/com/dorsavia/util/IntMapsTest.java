/*
 * Tests the int-keyed maps against a TreeMap that receives the same operations, then checks
 * BinBag's typed accessors and several other keyed collections. check drives one shared scenario
 * through each IntMap implementation, comparing size, lookups, key arrays and three traversal
 * styles with the reference after every group of changes. The remaining tests use small
 * hand-traced inputs whose expected results are spelled out in the assertions.
 */
package com.dorsavia.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.*;

/** The IntMap family and the other keyed collections. */
public class IntMapsTest {

    /**
     * Runs the whole IntMap contract on an empty map, mirroring each mutation into ref so that ref
     * always holds the expected contents. The unchecked cast is needed only for the visit context.
     */
    @SuppressWarnings("unchecked")
    private static void check(IntMap<Object> m) {
        String name = m.getClass().getSimpleName();
        // Keys span zero, negatives, small and large positives and values near both int limits, so
        // implementations that bucket or index by key meet both signs and extreme magnitudes.
        int[] keys = {0, 1, 7, -3, 40, 70000, Integer.MIN_VALUE + 1, Integer.MAX_VALUE};
        TreeMap<Integer, Object> ref = new TreeMap<>();
        for (int k : keys) {
            assertNull(name, m.put(k, "v" + k));
            ref.put(k, "v" + k);
        }
        // Adds 300 more keys (100 to 399), far beyond the initial capacity of 4 given to two of
        // the implementations, so growth is exercised while the earlier keys must survive it.
        for (int i = 100; i < 400; i++) {
            m.put(i, i);
            ref.put(i, i);
        }
        // put returns the value it replaced, here the one stored by the first loop.
        assertEquals(name, "v7", m.put(7, "seven"));
        ref.put(7, "seven");
        assertEquals(name, "v1", m.remove(1));
        ref.remove(1);
        // Removing a key that is already gone returns null instead of failing.
        assertNull(name, m.remove(1));
        // putIfAbsent leaves an existing mapping alone and returns the current value; on a missing
        // key it inserts and returns null.
        assertEquals(name, "seven", m.putIfAbsent(7, "x"));
        assertNull(name, m.putIfAbsent(1, "one"));
        ref.put(1, "one");
        m.store(2, "two");
        ref.put(2, "two");

        // Expected size is 309: 8 initial keys plus 300, with key 7 only replaced, key 1 removed
        // and re-added, and key 2 added by store.
        assertEquals(name, ref.size(), m.size());
        assertFalse(m.isEmpty());
        assertFalse(name, m.containsKey(5));
        assertTrue(name, m.containsValue("seven"));
        for (Integer k : ref.keySet()) {
            assertTrue(name + k, m.containsKey(k));
            assertEquals(name + k, ref.get(k), m.get(k));
        }
        // The key array's order is not part of the contract, so it is sorted before comparing with
        // the TreeMap's ascending keys.
        int[] ka = m.getKeyArray();
        Arrays.sort(ka);
        assertArrayEquals(name, ref.keySet().stream().mapToInt(Integer::intValue).toArray(), ka);

        // The key iterator, the entry iterable and visit must each produce exactly the same
        // key/value pairs as the reference.
        TreeMap<Integer, Object> seen = new TreeMap<>();
        for (IntIterator it = m.keys(); it.hasNext(); ) {
            int k = it.nextInt();
            seen.put(k, m.get(k));
        }
        assertEquals(name, ref, seen);
        seen.clear();
        for (IntMap.Entry<Object> e : m.entries())
            seen.put(e.getKey(), e.getValue());
        assertEquals(name, ref, seen);
        seen.clear();
        // visit hands the context object back as its third argument, typed Object, hence the cast
        // to reach the TreeMap.
        m.visit((k, v, ctx) -> ((TreeMap<Integer, Object>) ctx).put(k, v), seen);
        assertEquals(name, ref, seen);
        // forEach yields values in no promised order, so only their count and membership are
        // checked.
        List<Object> vals = new ArrayList<>();
        m.forEach(vals::add);
        assertEquals(name, ref.size(), vals.size());
        assertTrue(name, vals.containsAll(ref.values()));
        assertEquals(name, ref.size(), m.toArray(new Object[0]).length);

        // The copy must be independent: changing and shrinking it leaves the original's keys 1 and
        // 0 untouched.
        IntMap<Object> copy = m.copy();
        copy.put(1, "changed");
        copy.remove(0);
        assertEquals(name, "one", m.get(1));
        assertTrue(name, m.containsKey(0));
        // The clone is taken before key 2 is removed from m, so it must still hold "two"; the put
        // afterwards restores m.
        IntMap<Object> clone = m.clone();
        m.remove(2);
        assertEquals(name, "two", clone.get(2));
        m.put(2, "two");

        // putAll from a different implementation overwrites the existing key 1 and adds the new
        // key 9999.
        IntMap<Object> other = new ArrayIntMap<>();
        other.put(1, "p1");
        other.put(9999, "p2");
        m.putAll(other);
        assertEquals(name, "p1", m.get(1));
        assertEquals(name, "p2", m.get(9999));

        // After clear, size, key iteration and lookups must all report an empty map.
        m.clear();
        assertEquals(name, 0, m.size());
        assertFalse(name, m.keys().hasNext());
        assertNull(name, m.get(7));
    }

    /**
     * BinBag is passed where an IntMap<Object> is expected, so it runs through the same contract
     * as the generic maps.
     */
    @Test
    public void intMapImplementations() {
        check(new ArrayIntMap<>(4));
        check(new ConcurrentIntMap<>(4));
        check(new BinBag());
    }

    /**
     * The key iterator taken from the concurrent map is a snapshot: the key added after it was
     * created is not returned.
     */
    @Test
    public void snapshotKeysAndTypedValues() {
        ConcurrentIntMap<String> c = new ConcurrentIntMap<>();
        c.put(1, "a");
        IntIterator snapshot = c.keys();
        c.put(2, "b");
        assertEquals(1, snapshot.nextInt());
        assertFalse(snapshot.hasNext());

        BinBag bag = new BinBag(2, 4);
        // Each typed put must come back unchanged through the matching typed getter; missing keys
        // yield the supplied default, as with 99 giving -1.
        bag.putString(1, "text");
        bag.putInt(2, 42);
        bag.putDouble(3, 1.5);
        bag.putBoolean(4, true);
        bag.putDate(5, new Date(1000));
        bag.putLong(6, 1L << 40);
        bag.put(7, new int[]{1});
        assertEquals("text", bag.getString(1));
        assertEquals(42, bag.getInt(2, 0));
        assertEquals(1.5, bag.getDouble(3, 0), 0);
        assertTrue(bag.getBoolean(4, false));
        assertEquals(new Date(1000), bag.getDate(5));
        assertEquals(1L << 40, bag.getLong(6, 0));
        assertEquals(-1, bag.getInt(99, -1));
        // Replacing a value with a longer string must not lose or truncate it.
        bag.putString(1, "a much longer text than before");
        assertEquals("a much longer text than before", bag.get(1));
        bag.delete(2);
        assertFalse(bag.containsKey(2));
        // Keys 1 to 7 were stored and key 2 deleted, leaving 6.
        assertEquals(6, bag.size());
        bag.put(8, 'c');
        assertEquals('c', bag.getChar(8, ' '));
        IntIterator it = bag.keys();
        // Two successive keys from the iterator must differ, so the iterator really advances.
        assertNotEquals(it.nextInt(), it.nextInt());
        // Values of 500 and 2000 characters are used, and key 2 grows from 1 to 2000 characters
        // while key 1 must remain intact beside it.
        BinBag big = new BinBag();
        big.put(1, "x".repeat(500));
        big.put(2, "y");
        big.put(2, "y".repeat(2000));
        assertEquals("x".repeat(500), big.get(1));
        assertEquals("y".repeat(2000), big.get(2));
    }

    @Test
    public void otherCollections() {
        LongHashMap<String> lm = new LongHashMap<>();
        // A key above the int range must be kept distinct from the small key 1, which is widened
        // to long.
        lm.put(1L << 40, "big");
        lm.put(1, "one");
        assertEquals("big", lm.get(1L << 40));
        assertEquals(2, lm.size());
        LongHashMap<String> lc = lm.copy();
        // The copy is strongly equal at first; after one value changes it is no longer equal.
        assertTrue(lc.strongEquals(lm));
        lc.put(1, "uno");
        assertFalse(lc.equals(lm));

        // Two adds into a bag created with size 1, so the bag must grow; removal then drops
        // exactly one element.
        FastBag<String> fb = new FastBag<>(String.class, 1);
        fb.add("x");
        fb.add("y");
        assertTrue(fb.remove("x"));
        assertFalse(fb.contains("x"));
        assertEquals(1, fb.size());

        GroupMap<String, Integer> gm = new GroupMap<>();
        // Grouping a with b before any value exists makes a value put under a readable under b,
        // while size counts only the two keys that were put.
        gm.regroup("a", "b");
        gm.put("a", 1);
        gm.put("c", 2);
        assertEquals(Integer.valueOf(1), gm.get("b"));
        assertEquals(2, gm.size());
        // Regrouping c, which already holds a value, is rejected here.
        try {
            gm.regroup("c", "d");
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // With capacity 4 and entries at 10 and 12, a key fits only if the span from lowest to
        // highest key stays at most 4: 9 gives 9..12, but 8 gives 8..12 and 14 gives 10..14, both
        // five slots.
        CircularBuffer<String> cb = new CircularBuffer<>(4);
        cb.put(10, "a");
        cb.put(12, "c");
        assertEquals("{10: a, 12: c}", cb.toString());
        assertTrue(cb.canPut(9));
        assertFalse(cb.canPut(8));
        assertFalse(cb.canPut(14));
        try {
            cb.put(14, "e");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // With auto-overwrite on, putting 14 evicts 10; first and last become 12 and 14 and count
        // is 2, as slot 13 was never filled.
        cb.setAutoOverwrite(true);
        cb.put(14, "e");
        assertNull(cb.get(10));
        assertEquals(12, cb.first());
        assertEquals(14, cb.last());
        assertEquals(2, cb.count());

        // Entries are keyed by string length, so a, bb and ccc sit under keys 1, 2 and 3.
        ListMapCollection<Integer, String> lmc = new ListMapCollection<>(String::length);
        lmc.addAll(Arrays.asList("a", "bb", "ccc"));
        assertTrue(lmc.remove("a"));
        // No length-1 element remains after a was removed, so removeFirst finds nothing.
        assertNull(lmc.removeFirst(1));
        // retainAll drops bb, returning true; dd was never added, so key 2 ends up absent.
        assertTrue(lmc.retainAll(Arrays.asList("ccc", "dd")));
        assertFalse(lmc.containsKey(2));
    }
}
