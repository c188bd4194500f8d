/*
 * Base for maps that keep their entries in a wrapped map but send writes through the subclass's
 * put, remove and clear. Reads such as size, containsKey and containsValue go straight to the
 * wrapped map, while putAll and every removal made through the views or their iterators call the
 * subclass methods. The entry, key and value views are made once and cached, and their iterators
 * copy the entries into a list when created, so the wrapped map can change while iterating.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class AbstractCompatibilityMap<K, V> implements Map<K, V> {

  /**
   * Holds the live entries; subclasses read and write it directly.
   */
  protected final Map<K, V> map;

  /**
   * A supplied map is cleared and then used as storage, so it always starts empty; null gets a new
   * HashMap.
   */
  protected AbstractCompatibilityMap(final Map<K, V> pm) throws IOException {
    if (pm == null) {
      this.map = new HashMap<>();
    } else {
      this.map = pm;
      pm.clear();
    }
  }

  @Override
  public final int size() {
    return map.size();
  }

  @Override
  public final boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public final boolean containsKey(Object key) {
    return map.containsKey(key);
  }

  @Override
  public final boolean containsValue(Object value) {
    return map.containsValue(value);
  }

  @Override
  public final void putAll(Map<? extends K, ? extends V> t) {
    // Calls put for each entry, so a subclass's write-through applies to every one.
    for (Map.Entry<? extends K, ? extends V> e : t.entrySet()) {
      put(e.getKey(), e.getValue());
    }
  }

  @Override
  abstract public V get(Object key);

  @Override
  abstract public V put(K key, V value);

  @Override
  abstract public void clear();

  @Override
  abstract public V remove(Object key);

  @Override
  public final Set<Entry<K, V>> entrySet() {
    Set<Entry<K, V>> es;
    // Made on first use and cached, so every call returns the same view; the views read the
    // wrapped map's entry set rather than going through get.
    return (es = entrySet) != null ? es : (entrySet = new PMEntrySet(map.entrySet()));
  }

  transient private PMEntrySet entrySet;
  transient private PMKeySet keySet;
  transient private PMValues values;

  @Override
  public final Set<K> keySet() {
    Set<K> ks;
    return (ks = keySet) != null ? ks : (keySet = new PMKeySet(map.entrySet()));
  }

  @Override
  public final Collection<V> values() {
    Collection<V> vs;
    return (vs = values) != null ? vs : (values = new PMValues(map.entrySet()));
  }

  private final class PMEntrySet extends AbstractSet<Map.Entry<K, V>> {

    private final Set<Entry<K, V>> mapEntrySet;

    public PMEntrySet(final Set<Entry<K, V>> entrySet) {
      this.mapEntrySet = entrySet;
    }

    @Override
    public Iterator<Entry<K, V>> iterator() {
      return new EntryIterator(mapEntrySet);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean contains(final Object o) {
      if (!(o instanceof Map.Entry<?, ?>)) {
        return false;
      }

      Map.Entry<K, V> e = (Entry<K, V>) o;
      // This looks up through get. An absent key and a key mapped to null both give null, so an
      // entry with a null value also needs its key to be present.
      V val = get(e.getKey());
      if (val == null) {
        return e.getValue() == null && containsKey(e.getKey());
      } else {
        return val.equals(e.getValue());
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(final Object o) {
      if (!(o instanceof Map.Entry<?, ?>)) {
        return false;
      }
      Map.Entry<K, V> e = (Entry<K, V>) o;
      // Removes by key alone, and gives true only if that key held a non-null value.
      return AbstractCompatibilityMap.this.remove(e.getKey()) != null;
    }

    @Override
    public int size() {
      return AbstractCompatibilityMap.this.size();
    }

    @Override
    public void clear() {
      AbstractCompatibilityMap.this.clear();
    }
  }

  private final class PMKeySet extends AbstractSet<K> {

    private final Set<Entry<K, V>> mapEntrySet;

    public PMKeySet(final Set<Entry<K, V>> entrySet) {
      this.mapEntrySet = entrySet;
    }

    @Override
    public Iterator<K> iterator() {
      return new KeyIterator(mapEntrySet);
    }

    @Override
    public boolean contains(Object o) {
      return containsKey(o);
    }

    @Override
    public boolean remove(Object o) {
      return AbstractCompatibilityMap.this.remove(o) != null;
    }

    @Override
    public int size() {
      return AbstractCompatibilityMap.this.size();
    }

    @Override
    public void clear() {
      AbstractCompatibilityMap.this.clear();
    }
  }

  private final class PMValues extends AbstractSet<V> {

    private final Set<Entry<K, V>> mapEntrySet;

    public PMValues(final Set<Entry<K, V>> entrySet) {
      this.mapEntrySet = entrySet;
    }

    @Override
    public Iterator<V> iterator() {
      return new ValueIterator(mapEntrySet);
    }

    @Override
    public boolean contains(Object o) {
      return containsValue(o);
    }

    @Override
    public boolean remove(final Object o) {
      // AbstractCollection.remove scans with the iterator and calls its remove, which drops the
      // first key holding an equal value.
      return super.remove(o);
    }

    @Override
    public int size() {
      return AbstractCompatibilityMap.this.size();
    }

    @Override
    public void clear() {
      AbstractCompatibilityMap.this.clear();
    }
  }

  private abstract class AbstractPMIterator<E> implements Iterator<E> {

    final List<Entry<K, V>> entries;

    public AbstractPMIterator(final Set<Entry<K, V>> mapEntrySet) {
      // Snapshot of the entries taken now, so keys added or removed later are not seen and
      // iterating never throws ConcurrentModificationException.
      entries = new ArrayList<>(mapEntrySet.size());
      for (Map.Entry<K, V> e : mapEntrySet) {
        entries.add(e);
      }
    }

    /**
     * Points at the entry last returned by next; it starts at -1, which is why hasNext compares
     * against size minus one.
     */
    int index = -1;

    @Override
    public final boolean hasNext() {
      return index < entries.size() - 1;
    }

    @Override
    public final void remove() {
      // Removes through the outer map's remove, so a subclass can delete its backing record; the
      // snapshot list keeps the entry.
      AbstractCompatibilityMap.this.remove(entries.get(index).getKey());
    }
  }

  private final class EntryIterator extends AbstractPMIterator<Map.Entry<K, V>> {

    public EntryIterator(final Set<Entry<K, V>> mapEntrySet) {
      super(mapEntrySet);
    }

    @Override
    public Entry<K, V> next() {
      index++;
      return entries.get(index);
    }
  }

  private final class KeyIterator extends AbstractPMIterator<K> {

    public KeyIterator(final Set<Entry<K, V>> mapEntrySet) {
      super(mapEntrySet);
    }

    @Override
    public K next() {
      index++;
      Map.Entry<K, V> e = entries.get(index);
      return e.getKey();
    }
  }

  private final class ValueIterator extends AbstractPMIterator<V> {

    public ValueIterator(final Set<Entry<K, V>> mapEntrySet) {
      super(mapEntrySet);
    }

    @Override
    public V next() {
      index++;
      Map.Entry<K, V> e = entries.get(index);
      return e.getValue();
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    // Compares wrapped maps when both sides are this type, so equality follows the stored entries.
    if (obj instanceof AbstractCompatibilityMap) {
      return map.equals(((AbstractCompatibilityMap<?, ?>) obj).map);
    } else if (obj instanceof Map) {
      return map.equals(obj);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Matches equals by using the wrapped map's hash.
    return map.hashCode();
  }

  @Override
  public String toString() {
    return map.toString();
  }
}
