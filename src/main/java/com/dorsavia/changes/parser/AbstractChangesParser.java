/*
 * Extracts changelog entries for versions in the range (prev, rev] from a text whose format
 * subclasses define. parseChanges walks the lines through a SEARCHING, INSIDE, DONE state machine:
 * readVersion spots version headers, isInside tests the range, and lines under an in-range header
 * go to parseLine, which fills the shared ModuleChanges.
 */
package com.dorsavia.changes.parser;

import com.dorsavia.changes.ModuleChanges;

import java.util.Comparator;

public abstract class AbstractChangesParser {
	enum State { SEARCHING, INSIDE, DONE }
	
	/**
	 * Never reset, so an instance parses one text; once DONE, any later parseChanges call returns
	 * at once.
	 */
	private State state = State.SEARCHING;
	protected final ModuleChanges changes;
	private final Comparator<String> versionComparator;
	private final String rev;
	private final String prev;

	public AbstractChangesParser(Comparator<String> versionComparator, String name, String rev, String prev) {
		this.versionComparator = versionComparator;
		this.rev = rev;
		this.prev = prev;
		this.changes = new ModuleChanges(name);
	}

	public AbstractChangesParser parseChanges(String text) {
		for (String line : text.split("\n")) {
			if (state == State.DONE) break;
	
			String newVersion = readVersion(line);
	
			if (newVersion != null) {
				switch (state) {
					case SEARCHING:
						if (isInside(newVersion)) {
							changes.startVersion(newVersion);
							state = State.INSIDE;
						}
						break;
					case INSIDE:
						// The first out-of-range header after the range ends parsing, so in-range
						// versions must appear together; any that come later are skipped.
						if (!isInside(newVersion))
							state = State.DONE;
						else
							changes.startVersion(newVersion);
						break;
					default:
						break;
				}
			} else if (state == State.INSIDE) {
				parseLine(line);
			}
		}
		return this;
	}
	
	protected abstract void parseLine(String line);
	
	private boolean isInside(String version) {
		// With numeric ordering, rev 2.3 and prev 2.1: 2.3 and 2.2 are inside, 2.1 and 2.4 are
		// not.
		return versionComparator.compare(version, rev) <= 0 && versionComparator.compare(version, prev) > 0;
	}

	protected abstract String readVersion(String line);
	
	public ModuleChanges getChanges() {
		return changes;
	}
}
