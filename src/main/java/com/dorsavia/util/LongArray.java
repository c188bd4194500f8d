package com.dorsavia.util;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Growable list of primitive longs backed by arr. Only the first length slots are meaningful; the
 * rest of the capacity is spare.
 */
public class LongArray implements Cloneable {
	private static final int DEFAULT_CAPACITY = 16;
	protected long[] arr;
	/**
	 * Extra slots reserved when insert has to grow the array. Add uses its own doubling rule
	 * instead.
	 */
	protected int margin = DEFAULT_CAPACITY;
	protected int length;

	public static final LongArray create(long... data) {
		return new LongArray(data);
	}

	public void clear() {
		length = 0;
	}

	public LongArray(int capacity) {
		this(0, capacity, 0);
	}
	public LongArray() {
		this(0,DEFAULT_CAPACITY,0);
	}

	public LongArray(long[] arr) {
		// Capacity is at least DEFAULT_CAPACITY/4, i.e. 4, even for an empty input. The value -1
		// prefills the spare slots.
		this(arr.length, Math.max(arr.length, DEFAULT_CAPACITY/4), -1);
		for (int i = 0; i < arr.length; i++)
			set(i, arr[i]);
	}

	/**
	 * Creates length elements all equal to value, in an array of exactly capacity slots. Spare
	 * slots hold value too.
	 */
	public LongArray(int length, int capacity, int value) {
		if (length < 0)
			throw new IllegalArgumentException("Length must be >= 0");
		if (capacity < 0)
			throw new IllegalArgumentException("Invalid capacity (must be >=0)");
		if (length > capacity)
			throw new IllegalArgumentException("Length must be <= capacity");
		arr = new long[capacity];
		this.length = length;
		java.util.Arrays.fill(arr, value);
	}

	/**
	 * @return logical length (<= capacity)
	 */
	public int length() {
		return length;
	}

	/**
	 * Sort in place, logical indices are then not valid.
	 */
	public void sort() {
		java.util.Arrays.sort(arr, 0, length);
	}

	/**
	 * Reverse array in place.
	 */
	public void reverse() {
		// Swaps pairs from both ends inward. With an odd length the middle element stays put.
		for (int from = length - 1, to = 0; from > to; from--, to++) {
			long cached = arr[to];
			arr[to] = arr[from];
			arr[from] = cached;
		}
	}

	/**
	 * Set value at position i. i must be positive and less than {@link #length()}.
	 * 
	 * @param i
	 * @param d
	 */
	public void set(int i, long d) {
		checkRange(i);
		arr[i] = d;
	}

	/**
	 * @param pos
	 * @return value at pos
	 */
	public long get(int pos) {
		checkRange(pos);
		return arr[pos];
	}

	/**
	 * Add an element a the end. Grows if needed.
	 * 
	 * @param d
	 */
	public void add(long d) {
		if (length < arr.length) {
			arr[length++] = d;
		} else {
			// Doubling plus one lets a zero-capacity array grow too; e.g. length 16 grows to 33
			// slots.
			long[] newArr = resize(arr, length*2+1);
			newArr[length] = d;
			arr = newArr;
			length++;
		}
	}

	/**
	 * insert d at pos.
	 * 
	 * @param pos
	 * @param d
	 */
	public void insert(int pos, long d) {
		insert(pos,d,1);
	}
	/**
	 * insert d at pos, the given number of times.
	 * 
	 * @param pos
	 * @param d
	 * @param times
	 */
	public void insert(int pos, long d, int times) {
		if (pos < 0 || pos > length)
			throw new IndexOutOfBoundsException("Cannot insert at index " + pos);
		if (times < 0)
			throw new IllegalArgumentException("Number of times must be > 0");
		if (times == 0)
			return;
		long[] newArr = arr;
		// Example: length 10, times 3 and margin 16 give 29 slots. Resize copies the old contents
		// whole.
		if (length + times >= arr.length)
			newArr = resize(arr, length + times + margin);
		// Shifts from the top down so no element is overwritten before it has moved.
		for (int i = length - 1; i >= pos; i--)
			newArr[i + times] = newArr[i];
		for (int i = 0; i < times; i++)
			newArr[pos + i] = d;
		arr = newArr;
		length += times;
	}

	/**
	 * Remove one element at pos. Does not shrink.
	 * 
	 * @param pos
	 */
	public void remove(int pos) {
		checkRange(pos);
		for (int i = pos; i < length - 1; i++)
			arr[i] = arr[i + 1];
		length--;
	}

	/**
	 * Remove a range (shift the array).
	 * 
	 * @param from
	 * @param to
	 */
	public void remove(int from, int to) {
		// Both bounds are inclusive and must be valid indices; e.g. from 2 to 4 removes three
		// elements.
		if (from > to)
			throw new IllegalArgumentException("start > end");
		checkRange(from);
		checkRange(to);
		int gap = to - from + 1; // gap between new indices and old indices

		for (int i = from; i < length - gap; i++)
			arr[i] = arr[i + gap];
		length -= gap;
	}

	/**
	 * Remove first occurrence of val.
	 * 
	 * @param val
	 * @return true if removed.
	 */
	public boolean removeFirst(long val) {
		int pos = indexOf(val);
		if (pos != -1) {
			remove(pos);
			return true;
		}
		return false;
	}

	/**
	 * Remove every occurrence of val.
	 * 
	 * @param val
	 * @return #removed occurrences.
	 */
	public int removeAll(long val) {
		int res = 0;
		// Walks backwards so each removal only shifts elements already checked.
		for (int i = length - 1; i >= 0; i--) {
			if (get(i) == val) {
				remove(i);
				res++;
			}
		}
		return res;
	}

	/**
	 * @param val
	 * @return true if val occurs somewhere.
	 */
	public boolean contains(long val) {
		return indexOf(val) != -1;
	}

	/**
	 * @param val
	 * @return -1 if not contained.
	 */
	public int indexOf(long val) {
		for (int i = 0; i < length; i++)
			if (arr[i] == val)
				return i;
		return -1;
	}

	/**
	 * @param val
	 * @param pos index to start searching from
	 * @return -1 if not contained.
	 */
	public int indexOf(long val,int pos) {
		for (int i = pos; i < length; i++)
			if (arr[i] == val)
				return i;
		return -1;
	}
	/**
	 * @param d
	 * @return -1 if not contained.
	 */
	public int lastIndexOf(long d) {
		for (int i = length - 1; i >= 0; i--)
			if (arr[i] == d)
				return i;
		return -1;
	}

	/**
	 * Converts to a long[] array, length is cropped.
	 * 
	 * @return long[]
	 */
	public long[] toArray() {
		// Returns a fresh copy trimmed to length, unlike getArray.
		long[] res = new long[length];
		if (length > 0)
			System.arraycopy(arr, 0, res, 0, length);
		return res;
	}

	private long[] resize(long[] arr, int size) {
		long[] rep = new long[size];
		int min = Math.min(size, arr.length);
		if (min > 0)
			System.arraycopy(arr, 0, rep, 0, min);
		return rep;
	}

	/**
	 * Bounds come from the logical length, not the capacity of arr.
	 */
	private final void checkRange(int i) {
		if (i < 0 || i >= length)
			throw new IndexOutOfBoundsException("Should be at least 0 and less than " + length
					+ ", found " + i);
	}

	/**
	 * Only the first length elements are compared; capacity and spare slots are ignored, matching
	 * hashCode.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof LongArray))
			return false;
		LongArray ia = (LongArray) o;
		if (length != ia.length)
			return false;

		if (length == 0 && ia.length == 0)
			return true;

		for (int i = 0; i < length; i++)
			if (arr[i] != ia.arr[i])
				return false;
		return true;
	}

	public int hashCode() {
		int hashCode = 1;
		for (int j = 0; j < length; j++)
			hashCode = 31 * hashCode + (int) arr[j];
		return hashCode;
	}

	public Object clone() {
		LongArray ia = null;
		try {
			ia = (LongArray) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
		// Copies the backing array so the clone and this never share storage. Length and margin
		// come across through super.clone.
		ia.arr = arr.clone();
		return ia;
	}

	public long getLast() {
		if (length <= 0)
			throw new NoSuchElementException("Array is empty.");
		return get(length - 1);
	}

	/**
	 * Returns the backing array itself. Slots past length() hold leftover data, and after a
	 * growth, writes to a previously returned array no longer reach this.
	 */
	public long[] getArray() {
		return arr;
	}

	public String toString() {
		StringBuilder buf = new StringBuilder("[");
		for (int i = 0; i < length; i++) {
			buf.append(get(i));
			if (i < length - 1)
				buf.append(',');
		}
		buf.append(']');
		return buf.toString();
	}
}
