package com.dorsavia.util.cpu;

import java.util.Iterator;
import java.util.Vector;

/**
 * A set of {@link PinRule} for pinning a thread or a process relative to CPU
 * @cat util.cpu
 *
 */
public class Affinity implements Iterable<PinRule> {
	
	
	/**
	 * Synchronized list; rules are iterated in the order added, and duplicates are kept.
	 */
	private final Vector<PinRule> rules = new Vector<PinRule>();
	
	public Affinity(PinRule... rules) {
		super();
		for (PinRule r : rules)
			addRule(r);
	}
	
	public void addRule(PinRule rule) {
		rules.add(rule);
	}

	@Override
	public Iterator<PinRule> iterator() {
		return rules.iterator();
	}
	
	
	
	
	

}
