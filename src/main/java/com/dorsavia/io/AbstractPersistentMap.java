/*
 * Keeps a map in memory and writes each change through to a keyed store provided by the subclass's
 * list, read, store and delete. Keys become store names through toString and come back through
 * toKey, which by default just casts the name. Subclasses call populate to load the stored
 * entries; the constructor does not.
 */
package com.dorsavia.io;

import com.dorsavia.util.Disposeable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPersistentMap<K, V> extends AbstractCompatibilityMap<K, V> implements Disposeable {

  private final String ignorePrefix;

  public AbstractPersistentMap(final String ignorePrefix) throws IOException {
    this(ignorePrefix, new HashMap<K, V>());
  }

  public AbstractPersistentMap(final String ignorePrefix, final Map<K, V> defaultHashMap) throws IOException {
    super(defaultHashMap);
    this.ignorePrefix = ignorePrefix;
  }

  protected void populate() throws IOException {
    String[] keys = list();
    for (int i = 0; i < keys.length; i++) {
      // Names starting with ignorePrefix are skipped when loading; a null prefix loads all of
      // them.
      if (ignorePrefix == null || !keys[i].startsWith(ignorePrefix)) {
        map.put(toKey(keys[i]), read(keys[i]));
      }
    }
  }

  @SuppressWarnings("unchecked")
  protected K toKey(String strKey) {
    return (K) strKey;
  }

  protected abstract String[] list();

  protected abstract V read(String key) throws IOException;

  @Override
  public final V get(Object key) {
    return map.get(key);
  }

  @Override
  public final V put(K key, V value) {
    if (key == null) {
      throw new NullPointerException("Cannot add value '" + value + "' in map: NULL Key is not supported.");
    }
    // Memory is updated first, so if store or delete fails the new value stays in the map and the
    // IOException comes back unchecked.
    V old = map.put(key, value);
    try {
      if (value != null) {
        store(toString(key), value);
      } else if (old != null) {
        delete(toString(key));
      }
      return old;
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  protected abstract void store(String key, V value) throws IOException;

  @Override
  public void clear() {
    map.clear();
    // Deletes every name that list returns, including ones with the ignored prefix.
    for (String key : list()) {
      try {
        delete(key);
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    }
  }

  @Override
  public final V remove(Object key) {
    V old = map.remove(key);
    if (old != null) {
      try {
        delete(toString(key));
      } catch (IOException ioe) {
        throw new RuntimeException(ioe);
      }
    }
    return old;
  }

  protected abstract void delete(String key) throws IOException;

  protected String toString(Object key) {
    return key.toString();
  }

  @Override
  public void dispose() throws Exception {}

}
