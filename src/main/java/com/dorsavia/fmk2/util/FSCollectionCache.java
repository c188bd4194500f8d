/*
 * Wraps an FSCollection with an in-memory map of constructed items keyed by id. Writes go to the
 * backend first and then refresh the map entry. Reads try the map and fall back to the backend on
 * a miss or when the optional validity predicate rejects the entry; by default they hand out
 * backend clones. Id, directory and listing calls pass straight through to the backend. The map
 * can be emptied on demand, per id, or periodically by a timer task that holds the cache only
 * weakly.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * caches already constructed collection items
 */
public class FSCollectionCache<T> implements FSCollectionIfc<T> {
	
	/**
	 * Entries are replaced by every write made through this class and dropped by remove and
	 * invalidate.
	 */
	private final ConcurrentHashMap<String, T> cache = new ConcurrentHashMap<>();
	private final FSCollection<T> backend;
	private Task invalidationTask;
	//if not null gives the ability to invalidate single items
	private BiPredicate<String, T> isValidFunc;
	/**
	 * Set only by noClone(); when true, get hands out the cached instance itself instead of a
	 * clone.
	 */
	private boolean noClone;

	public FSCollectionCache(FSCollection<T> backend) {
		this.backend = backend;
	}

	private void updateCache(Object obj) {
		String id = backend.getId((T) obj);
		cache.put(id, (T)obj);
	}

	private void removeFromCache(Object obj) {
		String id = backend.getId((T) obj);
		cache.remove(id);
	}

	public FSCollectionIfc<T> events(FireListEvents events) {
		backend.events(events);
		return this;
	}

	public FireListEvents events() {
		return backend.events();
	}

	public FSCollectionIfc<T> constructor(BiFunction<File, Config, T> constructor) {
		backend.constructor(constructor);
		return this;
	}

	/**
	 * Backend first, so a write that throws leaves the cache untouched; the cached entry is
	 * backend.clone of the result, while the caller gets the backend's own return value.
	 */
	public T add(String id, T obj) {
		obj = backend.add(id, obj);
		cache.put(id, backend.clone(id, obj));
		return obj;
	}

	public T addFromConfig(String id, Config cfg) {
		T obj = backend.addFromConfig(id, cfg);
		cache.put(id, backend.clone(id, obj));
		return obj;
	}

	/**
	 * The backend derives the id from the config, since the caller supplies none.
	 */
	public T addFromConfig(Config cfg) {
		T obj = backend.addFromConfig(cfg);
		String id = backend.getId(cfg);
		cache.put(id, backend.clone(id, obj));
		return obj;
	}

	public T patchWithConfig(String id, Config cfg) {
		T obj = backend.patchWithConfig(id, cfg);
		cache.put(id, backend.clone(id, obj));
		return obj;
	}

	public T replaceWithConfig(String id, Config cfg) {
		T obj = backend.replaceWithConfig(id, cfg);
		cache.put(id, backend.clone(id, obj));
		return obj;
	}

	public void update(String id, T obj) {
		backend.update(id, obj);
		cache.put(id, backend.clone(id, obj));
	}

	public T addOrUpdate(String id, Config config) {
		T obj = backend.addOrUpdate(id, config);
		cache.put(id, backend.clone(id, obj));
		return obj;
	}

	public T remove(String id) {
		T obj = backend.remove(id);
		cache.remove(id);
		return obj;
	}

	public boolean hasItem(String id) {
		return backend.hasItem(id);
	}

	/**
	 * On a miss or a rejected entry the backend is read with the given strict flag, and only a
	 * non-null result is cached.
	 */
	public T get(String id, boolean strict) {
		T item = cache.get(id);
		boolean wasNull = item == null;
		if (wasNull || (isValidFunc != null && !isValidFunc.test(id, item))) {
			item = backend.get(id, strict);
			if (item != null) {
				cache.put(id, item);
				// On a first load the predicate has not yet seen this id, so it is called once to
				// record a baseline; with DefaultIsValid that stores the file's timestamp, so the
				// next get accepts the entry. A rejected entry needs no such call, because the
				// test in the condition already recorded the new time.
				if (wasNull && isValidFunc != null) {
					isValidFunc.test(id, item);
				}
			}
		}
		// Unless noClone was set, each caller gets its own backend.clone of the cached item.
		if (item != null && !noClone) {
			item = backend.clone(id, item);
		}
		return item;
	}

	public T get(String id) {
		return get(id, true);
	}

	/**
	 * A cached item accepted by the predicate, or any cached item when there is none, is turned
	 * back into a config. Otherwise the config is read from the backend, an item built from it is
	 * cached, and a clone of that config is returned.
	 */
	public Config getConfig(String id) {
		T item = cache.get(id);
		if (item != null && (isValidFunc == null || isValidFunc.test(id, item))) {
			return backend.asConfig(item).clone();
		}
		
		Config cfg = backend.getConfig(id);
		item = backend.construct(id, cfg);
		cache.put(id, item);
		return cfg.clone();
	}

	/**
	 * Ids are sorted so the stream order is stable; each goes through get(id), which is strict.
	 */
	public Stream<T> streamAll() {
		return getAllIds().stream().sorted().map(this::get);
	}

	public Collection<T> getAll() {
		return streamAll().collect(Collectors.toList());
	}

	public Collection<Config> getAllConfigs() {
		return getAllIds().stream().map(this::getConfig).collect(Collectors.toList());
	}

	public Collection<String> getAllIds() {
		return backend.getAllIds();
	}

	public String getNewId() {
		return backend.getNewId();
	}

	public int genId() {
		return backend.genId();
	}

	public File getDir() {
		return backend.getDir();
	}

	public boolean isIDValid(String name) {
		return backend.isIDValid(name);
	}

	public void invalidate() {
		cache.clear();
	}

	public void invalidate(String id) {
		cache.remove(id);
	}

	/**
	 * Holds the cache only weakly, so a scheduled timer does not keep an otherwise unreachable
	 * cache alive; once the cache is collected, run does nothing.
	 */
	static class InvalidationTask<T> implements Runnable {

		private final WeakReference<FSCollectionCache<T>> ref;

		InvalidationTask(FSCollectionCache<T> cache) {
			this.ref = new WeakReference<>(cache);
		}

		@Override
		public void run() {
			FSCollectionCache<?> cache = ref.get();
			if (cache != null) {
				cache.invalidate();
			}
		}

	}

	/**
	 * Clears the whole cache every period after converting it to milliseconds, e.g. 5 MINUTES
	 * gives 300000.
	 */
	public void setInvalidationPeriod(LLTimer timer, long invalidationPeriod, TimeUnit unit) {
		this.invalidationTask = timer.schedulePeriodic(new InvalidationTask(this),
				unit.toMillis(invalidationPeriod));
	}

	@Override
	public FSCollectionIfc<T> noClone(BiPredicate<String, T> isValidFunc) {
		noClone = true;
		this.isValidFunc = isValidFunc;
		if (isValidFunc == null)
			setIsValidFunc(new DefaultIsValid());
		backend.freezeConfigs(true);
		return this;
	}

	@Override
	public FSCollectionIfc<T> validIdRegex(Pattern validIdRegex) {
		backend.validIdRegex(validIdRegex);
		return this;
	}

	public FSCollectionIfc<T> freezeConfigs(boolean freeze) {
		backend.freezeConfigs(freeze);
		return this;
	}
	
	public void setIsValidFunc(BiPredicate<String, T> isValidFunc) {
		this.isValidFunc = isValidFunc;
	}

	class DefaultIsValid implements BiPredicate<String, T> {

		private final Hashtable<String, Long> timestamps = new Hashtable<>();

		/**
		 * Records the file's current modification time and accepts only when a time was already
		 * recorded for the id and equals it, so the first call for an id returns false.
		 */
		public boolean test(String id, T t) {
			File file = backend.idToFile(id);
			long time = file.lastModified();
			Long prev = timestamps.put(id, time);
			return prev != null && (prev == time);
		}
	}

	/**
	 * Cancels the periodic invalidation when the cache is finalized.
	 */
	protected void finalize() {
		if (invalidationTask != null)
			invalidationTask.cancel();
	}
}
