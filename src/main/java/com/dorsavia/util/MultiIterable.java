/*
 * Flattens an iterable of iterables into one sequence of their elements, in order. MultiIterator
 * walks the outer iterator and keeps the current inner iterator; after each step, findNext skips
 * empty inner iterables and sets finished once none remain, so hasNext only reads that flag.
 */
package com.dorsavia.util;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Allows to iterate over all sub iterables contained in the given iterable.
 */
public final class MultiIterable<T> implements Iterable<T> {
	private final Iterable<? extends Iterable<T>> data;

	public MultiIterable(Iterable<T>... data) {
		this(Arrays.asList(data));
	}

	public MultiIterable(Iterable<? extends Iterable<T>> data) {
		this.data = data;
	}

	public Iterator<T> iterator() {
		return new MultiIterator<T>(data.iterator());
	}

	public static final class MultiIterator<T> implements Iterator<T> {
		private Iterator<? extends Iterable<T>> currentColl;

		private Iterator<T> currentItem;

		private boolean finished = false;

		public MultiIterator(Iterable<T>... data) {
			this(Arrays.asList(data));
		}

		public MultiIterator(Iterable<? extends Iterable<T>> data) {
			this(data.iterator());
		}

		public MultiIterator(Iterator<? extends Iterable<T>> data) {
			currentColl = data;

			if (currentColl.hasNext()) {
				currentItem = currentColl.next().iterator();

				// Skips empty leading iterables here, so hasNext is already right before the first
				// call to next.
				findNext();
			} else
			// nothing to iterate over
			{
				finished = true;
			}
		}

		public boolean hasNext() {
			return !finished;
		}

		public T next() {
			final T obj = currentItem.next();

			findNext();

			return obj;
		}

		/**
		 * For inner iterables [], [], [a], this advances twice and stops on the iterator of [a].
		 */
		private void findNext() {
			while (!finished && !currentItem.hasNext()) {
				if (currentColl.hasNext()) {
					currentItem = currentColl.next().iterator();
				} else {
					finished = true;
				}
			}
		}

		public void remove() {
			throw new UnsupportedOperationException("Cannot remove iterated data!");
		}
	}
}
