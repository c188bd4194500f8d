/*
 * Contract for a collection of items of type T keyed by string ids and tied to a directory, with
 * config-driven creation, patching and replacement, lookups, listing, id generation and cache
 * invalidation. The setup methods return the collection so calls can be chained. The no-argument
 * noClone passes a null predicate to the other form.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.evt.FireListEvents;

import java.io.File;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public interface FSCollectionIfc<T> {
	public FSCollectionIfc<T> constructor(BiFunction<File, Config, T> constructor);

	public FSCollectionIfc<T> events(FireListEvents events);
	default public FSCollectionIfc<T> noClone() {
		return noClone(null);
	}
	/**
	 * Default ignores the predicate and returns this unchanged, so implementations that don't
	 * override it keep cloning.
	 */
	default public FSCollectionIfc<T> noClone(BiPredicate<String, T> isValid) {
		return this;
	}
	public FSCollectionIfc<T> validIdRegex(Pattern validIdRegex);
	public FSCollectionIfc<T> freezeConfigs(boolean freeze);

	public FireListEvents events();

	public T add(String id, T obj);
	public T addFromConfig(Config cfg);

	public T patchWithConfig(String id, Config cfg);
	public T replaceWithConfig(String id, Config cfg);
	public T addFromConfig(String id, Config cfg);

	public boolean hasItem(String id);
	public T get(String id) throws NoSuchElementException;
	public T get(String id, boolean strict) throws NoSuchElementException;
	public Config getConfig(String id);
	public void update(String id, T obj);
	public T remove(String id);
	public Stream<T> streamAll();
	public Collection<T> getAll();
	public Collection<Config> getAllConfigs();
	public Collection<String> getAllIds();
	public String getNewId();
	public int genId();
	public T addOrUpdate(String string, Config cfg);
	public File getDir();
	public boolean isIDValid(String name);
	public void invalidate();
	public void invalidate(String id);
}
