/*
 * Base for factories that can be replaced by naming another Factory class in a property read
 * through PropertyInfo. The constructor resolves a default factory from the system properties and
 * falls back to this instance when the property is unset or names this class. getFactoryInstance
 * applies the same rule to given properties and reuses the default when the name matches it.
 */
package com.dorsavia.util;

import java.util.Properties;

abstract public class Factory<T> {
	private final Factory<T> defFactory;
	private final PropertyInfo pi;

	protected Factory(final String key) {
		this(new PropertyInfo(key, ""));
	}

	protected Factory(final PropertyInfo pi) {
		this.pi = pi;
		defFactory = initDefaultFactory();
	}
	/** instanciate a new object according to parameters */
	abstract public T instanciate(Properties p);
	
	public Factory<T> getFactoryInstance(final Properties info) {
		final String fac = (info != null) ? pi.getString(info) : null;
		// A named class other than the default's is instantiated again on each call.
		return ((fac == null || fac.equals(defFactory.getClass().getName())) ? defFactory
				: (Factory) ReflectUtils.instanciate(fac));
	}

	synchronized private final Factory<T> initDefaultFactory() {
		final String fac = pi.getString(System.getProperties());
		return (fac == null || fac.equals(this.getClass().getName())) ? this
				: (Factory) ReflectUtils.instanciate(fac);
	}

	public Factory<T> getDefaultFactory() {
		return defFactory;
	}
}
