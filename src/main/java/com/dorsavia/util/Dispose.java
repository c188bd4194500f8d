/*
 * Releases resources held by arbitrary objects. Disposeable instances are disposed directly,
 * object arrays and Iterables element by element, and any other object through a public
 * no-argument dispose method found by reflection. Failures are logged or ignored rather than
 * thrown, so one failing object does not stop the rest. addShutdownHook stores objects to dispose
 * when the JVM exits and installs the hook thread on the first registration.
 */
package com.dorsavia.util;

import com.dorsavia.Debug;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

public final class Dispose {
	/** Specific (non normalized) logger name used for dispose messages **/
	public final static String DISPOSE_LOGGER_NAME = "DISPOSE";
	public final static Log DISPOSE_LOG = Logging.get(DISPOSE_LOGGER_NAME);

	private final static Log log = Logging.get(Dispose.class);

	private static final Vector<Disposeable> DISPOSABLE_LIST = new Vector<Disposeable>();

	public static synchronized void addShutdownHook(
			final Disposeable disposeable) {
		if (DISPOSABLE_LIST.isEmpty()) { // first addShutdownHook
			Runtime.getRuntime().addShutdownHook(
					new Thread("Dispose-ShutdownHook") {
						public void run() {
							// Copies the list to an array first, and declaring the loop variable
							// as Object routes each entry through the type-dispatching overload.
							for (final Object d : DISPOSABLE_LIST.toArray()) {
								dispose(d);
							}
						}
					});
		}
		DISPOSABLE_LIST.add(disposeable);
	}

	public static void dispose(final Disposeable obj) {
		if (obj == null)
			return;
		// A StackOverflowError is warned on the dispose log; any other Throwable, Errors included,
		// goes to Debug.debug, so nothing escapes.
		try {
			final boolean debug = DISPOSE_LOG.isDebugEnabled();
			if (debug) {
				DISPOSE_LOG.debug("Disposing %s (%s)",
						obj, obj.getClass().getName());
			}
			obj.dispose();
			if (debug)
				DISPOSE_LOG.debug("Disposed %s", obj);
		} catch (StackOverflowError e) {
			DISPOSE_LOG.warn("Stackoverflow while disposing " + obj, e);
		} catch (Throwable t) {
			Debug.debug("Unable to dispose " + obj + ": " + t.getMessage(), t);
		}
	}

	public static void dispose(final Disposeable ... objs) {
		if (objs != null)
			for (final Disposeable obj : objs)
				dispose(obj);
	}
	
	public static void dispose(Iterable<?> objs) {
		if (objs != null)
			for (final Object obj : objs)
				dispose(obj);
	}

	public static void dispose(final Object... objs) {
		if (objs != null)
			for (final Object obj : objs)
				dispose(obj);
	}

	/**
	 * Each element is an array and is disposed entry by entry through the varargs overload.
	 */
	public static void dispose(final Iterator<? extends Disposeable[]> it) {
		if (it != null)
			while (it.hasNext())
				dispose(it.next());
	}

	/**
	 * The checks run in order, so an Iterable that is also Disposeable is disposed as itself, not
	 * element by element; primitive arrays are left alone.
	 */
	public static void dispose(final Object object) {
		if (object==null) return;
		if (object instanceof Disposeable) {
			dispose((Disposeable) object);
		} else if (object.getClass().isArray()) {
			// Only non primitive arrays are disposed
			if (!object.getClass().getComponentType().isPrimitive()) {
				dispose((Object[]) object);
			}
		} else if (object instanceof java.lang.Iterable) {
			dispose((java.lang.Iterable) object);
		}	
		else {
			// getMethod only finds public methods, inherited ones included; a missing method or an
			// exception from inside it is swallowed.
			try {
				// Finally : look for a dispose method
				final Method method = object.getClass().getMethod("dispose");
				if (log.isDebugEnabled()) {
					log.debug("Dispose " + object);
				}
				method.invoke(object);
			} catch (Exception e) {
				//ignore exception if could not dispose object
			}
		}
	}

	/**
	 * A null object is neither logged nor disposed.
	 */
	public static void logDispose(String format, Object  object) {
		if (object != null) {
			DISPOSE_LOG.info(format,object);
			dispose(object);
		}
	}

	/**
	 * The same format is applied to each object separately.
	 */
	public static void logDispose(String format, Object ... objects) {
		if (objects != null)
			for (Object o : objects)
				logDispose(format,o);
	}

}
