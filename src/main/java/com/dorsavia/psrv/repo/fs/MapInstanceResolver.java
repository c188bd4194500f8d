/*
 * Resolves environment instances by id from a map and keeps that map in step with list events. The
 * one-argument constructor indexes the environment's current instances. Every instance added there
 * or later gets this resolver set on it.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.ModuleInstance;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class MapInstanceResolver implements EnvInstanceResolver {
		private final Environment env;
		private final Map<String, EnvInstance> instances;

		public MapInstanceResolver(Environment env,Map<String,EnvInstance> instances) {
			this.env=env;
			// The given map is stored directly, and its entries do not get this resolver set.
			this.instances = instances;
		}

		public MapInstanceResolver(Environment env) {
			this.env=env;
			Collection<EnvInstance> allInstances = env.getModuleInstances();
			this.instances = new HashMap<String, EnvInstance>(allInstances.size());
			allInstances.forEach(i -> {
				i.setInstanceResolver(this);
				// A later instance with the same id replaces an earlier one.
				instances.put(i.getId(),i);
			});
		}

		@Override
		public EnvInstance get(String id) {
			return instances.get(id);
		}

		@Override
		public Stream<EnvInstance> stream() {
			return instances.values().stream();
		}

		
		public Subscriber<ListEvent<ModuleInstance>> listener() {
			// Added elements that are not yet EnvInstances are converted through env before they
			// are stored; removal events drop entries by id only.
			return e -> {
				if (e.isAlive()) {
					for (ModuleInstance i : e.elements()) {
						if (i instanceof EnvInstance)
							add((EnvInstance)i);
						else
							add(env.toEnvInstance(i));
					}
				} else {
					for (ModuleInstance i : e.elements())
						instances.remove(i.getId());
				}
			};
		}

		@Override
		public void add(EnvInstance instance) {
			instance.setInstanceResolver(this);
			instances.put(instance.getId(), instance);
		}
	}
