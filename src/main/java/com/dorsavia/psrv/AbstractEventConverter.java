/*
 * Filters list events down to the elements that subclasses mark as enabled. It remembers the ids
 * it has already published, so that updates can be rewritten as inserts or deletes when an
 * element's enabled state changes.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.psrv.api.ModuleInstance0;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractEventConverter implements Subscriber<ListEvent<Object>> {

	/**
	 * Holds the ids of elements last published as present: publishing a DELETE removes an id, and
	 * every other published type adds it.
	 */
	private final Set<String> cache = Collections.synchronizedSet(new HashSet<>());

	protected abstract boolean isEnabled(Object  el);

	protected abstract void publish(ListEvent.Type type, Object el);

	@Override
	public void onNext(ListEvent<Object> e) {


		for (Object el : e.elements())
		{
			ListEvent.Type type = e.getType();
			String id = getId(el);
			boolean enabled = isEnabled(el);

			switch (type) {
			case SNAPSHOT:
			case INSERT:
				if (!enabled) {
					type = null;
				}
				break;
			case DELETE:
				if (!enabled && !cache.contains(id)) {
					type = null;
				}
				break;
			// An UPDATE for an element that is now enabled but has no cached id becomes an INSERT;
			// one that is now disabled while still cached becomes a DELETE; and one that is
			// disabled and uncached is dropped.
			case UPDATE:
				if (enabled) {
					if (!cache.contains(id)) {
						type = ListEvent.Type.INSERT;
					}
				} else if (cache.contains(id)) {
					type = ListEvent.Type.DELETE;
				} else {
					type = null;
				}
				break;
			}

			if (type != null) {
				if (type == ListEvent.Type.DELETE) {
					cache.remove(id);
				} else {
					cache.add(id);
				}
				publish(type, el);
			}

		}
	}

	private static String getId(Object el) {
		if (el instanceof com.dorsavia.psrv.repo.Process)
			return ((com.dorsavia.psrv.repo.Process) el).getId();
		else if (el instanceof ModuleInstance0)
			return ((ModuleInstance0) el).getId();
		else throw new IllegalStateException();
	}
}
