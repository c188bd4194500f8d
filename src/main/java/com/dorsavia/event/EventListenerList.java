package com.dorsavia.event;

import com.dorsavia.util.Empty;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.EventListener;

/**
 * Thread safe listener list.
 * <P>
 * Modifications are synchronized and replace the underlying array, which
 * itself is never modified. Iteration can use the reference to the array
 * without locking. Removing a listener does not affect a loop already running
 * over the listener list.
 * <P>
 * A listener can also be added first in the list.
 */
public class EventListenerList<T extends EventListener> {
	private volatile T[] array;
	private final Class<T> lisClass;

	public EventListenerList(Class<T> listenerClass) {
		if (listenerClass==null)
			throw new NullPointerException();
		this.lisClass = listenerClass;
		array = allocArray(0);
	}

	/**
	 * The empty array can be shared because published arrays are never written.
	 */
	private T[] allocArray(int size) {
		if (size == 0)
			return Empty.array(lisClass);
		else
			return (T[]) Array.newInstance(lisClass, size);
	}

	public static <T extends EventListener> EventListenerList<T> create(Class<T> cls) {
		return new EventListenerList<T>(cls);
	}

	public synchronized void add(T listener) {
		if (listener==null)
			throw new NullPointerException();
		// The new array is filled before the volatile write publishes it, so readers never see a
		// partly built array.
		final T[] newArr = allocArray(array.length + 1);
		System.arraycopy(array, 0, newArr, 0, array.length);
		newArr[array.length] = listener;
		array = newArr;
	}

	public synchronized void addFirst(T listener) {
		if (listener==null)
			throw new NullPointerException();
		if (!EventListener.class.isAssignableFrom(listener.getClass()))
			throw new IllegalArgumentException("Not a " + lisClass.getName());
		final T[] newArr = allocArray(array.length + 1);
		if (array.length > 0)
			System.arraycopy(array, 0, newArr, 1, array.length);
		newArr[0] = listener;
		array = newArr;
	}

	/**
	 * Matches by identity and removes only the first occurrence; add allows duplicates, so each
	 * remove drops one copy.
	 */
	public synchronized boolean remove(T listener) {
		final int ind = find(listener, array);
		if (ind==-1)
			return false;
		final T[] newArr = allocArray(array.length - 1);
		// Example: length 3 and ind 1 copy slot 0, then slot 2 into slot 1.
		if (array.length > 1) {
			if (ind > 0)
				System.arraycopy(array, 0, newArr, 0, ind);
			if (ind < array.length-1)
				System.arraycopy(array, ind + 1, newArr, ind, array.length - 1 - ind);
		}
		array = newArr;
		return true;
	}

	/**
	 * Returns the live array, which other readers share; callers must not write to it.
	 */
	public T[] getListenerList() {
		return array;
	}

	public int getListenerCount() {
		return array.length;
	}

	public boolean contains(T listener) {
		// One volatile read, so the search runs over a single snapshot.
		final T[] array = this.array;
		return find(listener, array) > -1;
	}

	public synchronized void clear() {
		array = allocArray(0);
	}

	protected int find(T listener, T[] arr) {
		for (int i=0;i<arr.length;i++) {
			if (arr[i]==listener)
				return i;
		}
		return -1;
	}

	@Override
	public String toString() {
		return Arrays.toString(array);
	}

}
