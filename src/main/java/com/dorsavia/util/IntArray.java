/*
 * Keeps a growable sequence of primitive ints in a backing array whose first length slots are
 * live; slots past length are spare capacity holding fill values or stale leftovers. get and set
 * pass through checkRange so only live slots are touched, while add, insert and the remove methods
 * shift elements and adjust length, and resize copies into a larger array when capacity runs out.
 * equals, hashCode and toString look only at live slots, and clone gives the copy its own backing
 * array.
 */
package com.dorsavia.util;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * IntArray is a light version of the java collection that contains integer values
 *
 **/
public class IntArray implements Cloneable {
  private static final int DEFAULT_CAPACITY = 16;

  /**
   * Extra slack added by insert when it must grow the array; add grows by doubling instead.
   */
  protected int margin = DEFAULT_CAPACITY;
  protected int[] arr;
  /**
   * Count of live elements, always between 0 and arr.length.
   */
  protected int length;

  /**
   * Only length is reset; old values stay in arr until overwritten.
   */
  public void clear() {
    length = 0;
  }

  public static final IntArray create(int ...data) {
    return new IntArray(data);

  }
  public IntArray(int capacity) {
    this(0, capacity, 0);
  }

  public IntArray() {
    this(0, DEFAULT_CAPACITY, 0);
  }

  public IntArray(int[] arr) {
    // Capacity is at least 4 and spare slots are filled with -1, so create(7) holds [7] in a
    // 4-slot array with three -1 slots after it.
    this(arr.length, Math.max(arr.length, 4), -1);
    for (int i = 0; i < arr.length; i++) {
      set(i, arr[i]);
    }
  }

  public IntArray(int length, int capacity, int value) {
    if (length < 0) {
      throw new IllegalArgumentException("Length must be >= 0");
    }
    if (capacity < 0) {
      throw new IllegalArgumentException("Invalid capacity (must be >=0)");
    }
    if (length > capacity) {
      throw new IllegalArgumentException("Length must be <= capacity");
    }
    arr = new int[capacity];
    this.length = length;
    // The fill covers every capacity slot, including those past length.
    Arrays.fill(arr, value);
  }

  public int length() {
    return length;
  }

  public void sort() {
    Arrays.sort(arr, 0, length);
  }

  /**
   * Swaps from both ends inward; with an odd length the middle element stays put.
   */
  public void reverse() {
    int from = length - 1;
    int to = 0;
    while (from > to) {
      // Swap
      int cached = arr[to];
      arr[to] = arr[from];
      arr[from] = cached;
      from--;
      to++;
    }
  }

  public void set(int index, int number) {
    checkRange(index);
    arr[index] = number;
  }

  public int get(int index) {
    checkRange(index);
    return arr[index];
  }

  /**
   * Add element to the array
   */
  public void add(int number) {
    // When full, capacity becomes length*2+1, so a zero-capacity array grows to 1 and a full
    // 16-slot one grows to 33.
    if (length < arr.length) {
      arr[length++] = number;
    } else {
      // We have to resize here
      int[] newArr = resize(arr, length*2+1);
      newArr[length] = number;
      arr = newArr;
      length++;
    }
  }

  public void insert(int index, int number) {
    insert(index, number, 1);
  }

  public void insert(int index, int number, int numberOfTimes) {
    if (index < 0 || index > length) {
      throw new IndexOutOfBoundsException("Cannot insert at index "+ index);
    }
    if (numberOfTimes < 0) {
      throw new IllegalArgumentException("Number of times must be > 0");
    }
    // A count of zero leaves the array unchanged.
    if (numberOfTimes == 0) {
      return;
    }

    int[] newArr = arr;
    // The check uses >=, so even an exact fit grows the array: length 14, capacity 16, inserting 2
    // gives 16 >= 16 and a new size of 14+2+16=32.
    if (length + numberOfTimes >= arr.length) {
      // Need to resize
      newArr = resize(arr, length+numberOfTimes+margin);
    }
    // Shifts from the end backward so no element is overwritten before it moves; this also works
    // in place when newArr is still arr.
    for (int i = length-1; i >= index; i--) {
      newArr[i+numberOfTimes] = newArr[i];
    }
    for (int i = 0; i < numberOfTimes; i++) {
      newArr[index+i] = number;
    }
    arr = newArr;
    length += numberOfTimes;
  }

  public void remove(int index) {
    checkRange(index);
    // Shifts later elements left by one; the old last slot keeps a stale copy beyond length.
    for (int i = index; i < length-1; i++) {
      arr[i] = arr[i+1];
    }
    length--;
  }

  /**
   * Remove range, inclusive
   */
  public void remove(int start, int end) {
    if (start > end) {
      throw new IllegalArgumentException("start > end");
    }
    checkRange(start);
    checkRange(end);
    // Both ends are inclusive, so remove(2, 4) drops three elements and shifts the rest left by 3.
    int gap = end - start +1;
    for (int i = start; i < length-gap; i++) {
      arr[i] = arr[i+gap];
    }
    length-=gap;
  }

  public boolean removeFirst(int value) {
    int pos = indexOf(value);
    if (pos != -1) {
      remove(pos);
      return true;
    } else {
      return false;
    }
  }

  public int removeAll(int value) {
    int res = 0;
    // Scans backward so each removal only shifts elements that have already been checked.
    for (int i = length - 1; i >= 0; i--) {
      if (get(i) == value) {
        remove(i);
        res++;
      }
    }
    return res;
  }

  public boolean contains(int number) {
    return (indexOf(number) != -1);
  }

  public int indexOf(int number) {
    for (int i = 0; i < length; i++) {
      if (arr[i] == number) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Index of containing starting from start index
   */
  public int indexOf(int number, int start) {
    for (int i = start; i < length; i++) {
      if (arr[i] == number) {
        return i;
      }
    }
    return -1;
  }

  public int lastIndexOf(int number) {
    for (int i = length - 1; i >= 0; i--) {
      if (arr[i] == number) {
        return i;
      }
    }
    return -1;
  }

  public int[] toArray() {
    int[] res = new int[length];
    if (length > 0) {
      System.arraycopy(arr, 0, res, 0, length);
    }
    return res;
  }

  /**
   * Copies min(size, old capacity) elements; the callers here only pass larger sizes.
   */
  private int[] resize(int[] arr, int size) {
    int[] rep = new int[size];
    int min = Math.min(size, arr.length);
    if (min > 0) {
      System.arraycopy(arr, 0, rep, 0, min);
    }
    return rep;
  }

  private final void checkRange(int index) {
    if ((index < 0) || (index >= length)) {
      throw new IndexOutOfBoundsException("Should be at least 0 and less than "+
        length+", found " + index);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof IntArray)) {
      return false;
    }
    IntArray o = (IntArray)obj;
    if (this.length != o.length) {
      return false;
    } else if ((this.length == 0) && (o.length == 0)) {
      return true;
    } else {
      for (int i = 0; i < length; i++) {
        if (arr[i] != o.arr[i]) {
          return false;
        }
      }
      return true;
    }
  }

  @Override
  public int hashCode() {
    // Uses the same 31-based formula as Arrays.hashCode over the live elements, so equal arrays
    // hash equally.
    int hashCode = 1;
    for (int j = 0; j < length; j++) {
      hashCode = 31*hashCode + (arr[j]);
    }
    return hashCode;
  }

  @Override
  public Object clone() {
    IntArray ia = null;
    try {
      ia = (IntArray)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
    // super.clone copies length and margin but would share arr, so the backing array is copied to
    // keep the clone independent.
    ia.arr = arr.clone();
    return ia;
  }

  public int getLast() {
    if (length <= 0) {
      throw new NoSuchElementException("Array is empty.");
    }
    return get(length-1);
  }

  /**
   * Returns the backing array itself, spare slots included; only the first length() entries are
   * live.
   */
  public int[] getArray() {
    return arr;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder("[");
    for (int i = 0; i < length; i++) {
      buf.append(get(i));
      if (i < length - 1) {
        buf.append(',');
      }
    }
    buf.append(']');
    return buf.toString();
  }
}
