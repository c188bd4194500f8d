package com.dorsavia.fmk2.util.monitor.extractor;

import com.dorsavia.fmk2.util.monitor.IndicatorCache;
import com.dorsavia.fmk2.util.monitor.Sink;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Bag;
import com.dorsavia.util.FastBag;

import java.util.Hashtable;
import java.util.Objects;

/**
 * Simple implementation of indicator storage
 * Changed indicators are remembered and pushed
 * to the sink on flushChanges
 * 
 * 
 */
public class DummyIndicatorCache implements IndicatorCache, Bag.Acceptor<String> {
	private static final Log log = Logging.get(DummyIndicatorCache.class);
	/**
	 * Holds the last stored value per indicator. Hashtable rejects null keys and values, which is
	 * why update removes the entry on null.
	 */
	private final Hashtable<String, Object> cache = new Hashtable<String, Object>();
	private final Bag<String> changed = new FastBag<>(String.class, 16);

	/**
	 * A double is considered changed when it moves by more than 1%,
	 * values close to zero are compared against a fixed threshold
	 */
	private boolean changed(double old, double value) {
		// Values in [0, 0.001) count as zero. They are changed only if the old value was negative
		// or above 0.001, which avoids dividing by a near-zero value.
		if(value >= 0 && value < 0.001) {
			return old < 0 || old > 0.001; 
		}
		// The change is relative to the new value. Old 100 and new 102 gives 0.0196, which is
		// changed. Old 100 and new 100.5 gives about 0.005, which is not.
		return Math.abs((old - value) / value) > 0.01;
	}

	/**
	 * A long is considered changed when it moves by at least minPct percent
	 */
	private boolean changed(long old, long value, long minPct) {
		// An old value of zero gives no percentage base, so any non-zero value counts as changed.
		if(old == 0)
			return value != 0;
		// Integer division truncates. Old 200 and new 201 gives 0, which is below minPct 1. New
		// 202 gives 1, which is changed.
		return Math.abs((old - value) * 100 / old) >= minPct;
	}

	@Override
	public void updateDouble(String indicator, double value) {
		Object old = cache.get(indicator);
		// The first value for an indicator is always stored and marked changed. Later values
		// assume the stored one is a Number.
		if(old == null || changed(((Number)old).doubleValue(), value)) {
			cache.put(indicator, value);
			changed.add(indicator);
		}
	}

	public void updateLong(String indicator, long value) {
		Object old = cache.get(indicator);
		if(old == null || ((Number)old).longValue() != value) {
			cache.put(indicator, value);
			changed.add(indicator);
		}
	}

	public void updateLong(String indicator, long value, long minPct) {
		Object old = cache.get(indicator);
		if(old == null || changed(((Number)old).longValue(), value, minPct)) {
			cache.put(indicator, value);
			changed.add(indicator);
		}
	}

	public void updateInt(String indicator, int value) {
		Object old = cache.get(indicator);
		if(old == null || ((Number)old).intValue() != value) {
			cache.put(indicator, value);
			changed.add(indicator);
		}
	}

	public void update(String indicator, Object value) {
		Object old;
		if (value == null) {
			// A null value removes the entry. The indicator is marked only if something was there,
			// and accept then finds no value.
			old = cache.remove(indicator);
		} else {
			old = cache.put(indicator, value);
		}
		if(!Objects.equals(old, value)) {
			changed.add(indicator);
		}
	}

	public int getInt(String indicator) {
		Object val = cache.get(indicator);
		return val == null ? -1 : ((Number)val).intValue();
	}

	/**
	 * Send values to the sink
	 * 
	 * 
	 */
	@Override
	public void flushChanges(Sink sink) {
		// Nothing changed, so no empty message is started.
		if(changed.size() == 0)
			return;
		try {
			sink.startMessage();
			changed.visit(this, sink);
			sink.flush();
			// This is reached only after every name was visited and flushed. If the sink throws,
			// the names stay marked and are sent again at the next flush.
			changed.clear();
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Internal method to send a Object depending on its type properly to the 
	 * sink
	 * 
	 * @param obj
	 * @param context
	 * @throws Exception
	 */
	@Override
	public void accept(String obj, Object context) throws Exception {
		Sink sink = (Sink)context;
		// The current value is read, so an indicator updated several times between flushes is sent
		// once with its latest value.
		Object val = cache.get(obj);
		if(val instanceof Double) {
			sink.addDouble(obj, (Double)val);
		}
		else if(val instanceof Long) {
			sink.addLong(obj, (Long)val);
		}
		else if(val instanceof Integer) {
			// Integers reach the sink as longs through addLong.
			sink.addLong(obj, (int)val);
		}
		else if(val instanceof String) {
			sink.addString(obj, (String)val);
		} 
		else if (val instanceof Boolean) {
			sink.addBoolean(obj, (Boolean)val);
		}
		else {
			log.debug("Ignoring %s", obj);
		}
	}

}
