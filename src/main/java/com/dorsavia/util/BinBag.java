/*
 * Keeps an int-keyed map inside one growable char array. The front holds four-char key entries:
 * the key, then the position of its data slot. The rest holds data slots, each made of a length
 * char, a class-ID char and the value's chars. Writes find an entry with resolveKeyPos, place a
 * slot with alloc or realloc, then fill its body with write or a typed put method; reads decode
 * the body by its class ID. Deletion marks key entries with Integer.MIN_VALUE and reclaims space
 * only at the ends, and iterators, visitors and toString walk the key area in insertion order.
 */
package com.dorsavia.util;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

/**
 * Map from <tt>int</tt> keys to values, storing keys and primitive values in a single <tt>char</tt> array in binary
 * representation. <tt>Double</tt> values are stored as 64-bit IEEE 754 representations. <tt>Date</tt> values are
 * stored as millisecond timestamps and converted to <tt>Date</tt> objects when queried. <tt>Character</tt> values take
 * one char. <tt>String</tt>s are stored as char sequences. Other objects are put into an array of <tt>Object</tt>s and
 * only indexes into that array are stored in the <tt>char</tt> buffer.
 * 
 * <p>
 * <b>Note:</b> This class ignores all threading issues. You must externally synchronize any calls made to it.
 */
public class BinBag extends AbstractIntMap<Object> implements Iterable<Object>, IntMap<Object> {
    /**
     * The key area is [0, limitKeyPos) and data slots run from limitKeyPos to nextDataPos; every
     * int is split into a high char followed by a low char.
     */
    protected char[] buf;
    /**
     * Offset just past the last key entry; it grows by 4 per new key and shrinks only when the
     * last entry is deleted.
     */
    protected int nextKeyPos;
    /**
     * Offset where the next data slot is appended; it starts at limitKeyPos and is reset there by
     * clear.
     */
    protected int nextDataPos;
    /**
     * Live entry count, kept in step by alloc (+1), by realloc's relocation path (-1 before
     * alloc's +1) and by deleteAt (-1).
     */
    private int size;
    /**
     * Key capacity; extendAll doubles it, and it sets the first length of objs and the iterator
     * bound.
     */
    private int maxkeys;
    /**
     * End of the key area, kept at maxkeys * 4 chars; when a new key reaches it, alloc moves the
     * whole data area up.
     */
    private int limitKeyPos;
    /**
     * Holds values of class ID 9 and is addressed by index; each store takes the next index and
     * indexes restart only on clear.
     */
    protected Object[] objs;
    private int nextObject;

    /**
     * Gives 12 keys and 150 data chars, so the buffer is 12 * 4 + 150 = 198 chars with data
     * starting at 48.
     */
    public BinBag() {
        this(12, 150);
    }

    public BinBag(int capacity) {
        // Sizes the data area at 12 chars per key, so capacity 10 gives 40 key chars plus 120 data
        // chars.
        this(capacity, 12 * capacity);
    }

    public BinBag(int maxkeys, int capacity) {
        // Each key entry takes 4 chars (2 for the key, 2 for the data pointer), so the data area
        // begins right after maxkeys * 4 chars.
        this.maxkeys = maxkeys;
        buf = new char[maxkeys * 4 + capacity];
        nextDataPos = maxkeys * 4;
        limitKeyPos = nextDataPos;
    }

    /**
     * Allocates a slot of the specified length for the key and returns its position. On exit, the two-char header of
     * the slot is filled in but the body is uninitialized.
     */
    public int prepareSlot(int key, int length, int classId) {
        // The returned position points at the slot header; callers write the body starting at that
        // position + 2.
        int keyPos = resolveKeyPos(key);
        if (keyPos >= 0) { // key found, reuse or reallocate slot
            return realloc(keyPos, 2 + length, classId);
        } else { // new key
            // alloc moves data if the key area is full and writes the new slot's pointer into
            // nextKeyPos + 2; the key fills the first half next, and only then does nextKeyPos
            // advance.
            keyPos = alloc(nextKeyPos, 2 + length, classId);
            writeInt(nextKeyPos, key);
            nextKeyPos += 4;
            if (buf.length - keyPos < length) // no space for data
                extendData();
            return keyPos;
        }
    }

    @Override
    public Object put(int key, Object value) {
        int keyPos = resolveKeyPos(key);
        Object old = null;
        int dataPos;
        // inspect gives the body length in chars and the class ID; the slot needs 2 more chars for
        // its header.
        int[] len_cls = inspect(value);
        if (keyPos >= 0) { // key found, reuse or reallocate slot
            // The old value is decoded before realloc because realloc rewrites the header's class
            // ID, after which the old body would be read as the new type.
            old = read(readInt(keyPos + 2));
            dataPos = realloc(keyPos, 2 + len_cls[0], len_cls[1]);
        } else { // new key
            dataPos = alloc(nextKeyPos, 2 + len_cls[0], len_cls[1]);
            writeInt(nextKeyPos, key);
            nextKeyPos += 4;
        }
        // The header is already set here, so Integer 7 ends up as the 4-char slot [4, 1, 0, 7].
        write(dataPos, len_cls[0], len_cls[1], value);
        return old;
    }

    @Override
    public void store(int key, Object value) {
        // Same steps as put, but the old value is never decoded.
        int keyPos = resolveKeyPos(key);
        int dataPos;
        int[] len_cls = inspect(value);
        if (keyPos >= 0) { // key found, reuse or reallocate slot
            dataPos = realloc(keyPos, 2 + len_cls[0], len_cls[1]);
        } else { // new key
            dataPos = alloc(nextKeyPos, 2 + len_cls[0], len_cls[1]);
            writeInt(nextKeyPos, key);
            nextKeyPos += 4;
        }
        write(dataPos, len_cls[0], len_cls[1], value);
    }

    @Override
    public Object putIfAbsent(int key, Object value) {
        int keyPos = resolveKeyPos(key);
        Object old = null;
        // An existing key keeps its slot untouched, and the new value is not even inspected.
        if (keyPos >= 0) { // key found, keep old value
            old = read(readInt(keyPos + 2));
        } else { // new key
            int[] len_cls = inspect(value);
            int dataPos = alloc(nextKeyPos, 2 + len_cls[0], len_cls[1]);
            writeInt(nextKeyPos, key);
            nextKeyPos += 4;
            write(dataPos, len_cls[0], len_cls[1], value);
        }
        return old;
    }

    @Override
    public Object remove(int key) {
        // deleteAt overwrites only the key half of the entry, so the pointer at keyPos + 2 and the
        // slot's chars are still in place to decode.
        int keyPos = deleteAndGetIndex(key);
        if (keyPos >= 0) { // key found, return the removed value
            return read(readInt(keyPos + 2));
        }
        return null;
    }

    /**
     * The body length counts chars, not bytes: "abc" yields {3, 4} and a Double yields {4, 2}.
     * null gets class 0xff with an empty body. A Number other than Integer, Double, Long or Short,
     * such as Float or Byte, throws.
     */
    private int[] inspect(Object value) { // 0 - length, 1 - class ID
        int[] res = new int[2];
        if (value == null) {
            res[1] = 0xff;
        } else if (value instanceof String) {
            res[0] = ((String)value).length(); // one char will take 2 bytes
            res[1] = 4;
        } else if (value instanceof Number || value instanceof Character) {
            if (value instanceof Integer) {
                res[0] = 2; // two chars (4 bytes)
                res[1] = 1;
            } else if (value instanceof Double) {
                res[0] = 4; // four chars (8 bytes)
                res[1] = 2;
            } else if (value instanceof Long) {
                res[0] = 4; // four chars (8 bytes)
                res[1] = 13;
            } else if (value instanceof Short) {
                res[0] = 1;
                res[1] = 11;
            } else if (value instanceof Character) {
                res[0] = 1;
                res[1] = 6;
            } else {
                throw new RuntimeException("Unsupported type: " + value.getClass().getName());
            }
        } else if (value instanceof Date) {
            res[0] = 4; // four char (8 bytes)
            res[1] = 5;
        } else if (value instanceof Boolean) {
            res[0] = 1; // zero for false, one for true
            res[1] = 3;
        } else { // any object
            // Any other type gets class 9 with a 2-char body holding its index in objs.
            res[0] = 2; // stored as an int index
            res[1] = 9;
        }
        return res;
    }

    /** Stores a string in the bag */
    public void putString(int key, String value) {
        if (value == null || value.length() > 65536)
            throw new IllegalArgumentException("Invalid string: " + value);
        // Class ID 4 is also the one put uses for strings, so both get and getString decode such
        // slots.
        storeString(prepareSlot(key, value.length(), 4) + 2, value);
    }

    /** Returns string for the given key */
    public String getString(int key) {
        // A string's length is the header length minus its 2 header chars, so "hi" has header
        // length 4.
        int pos = resolvePos(key, 4);
        // A missing key gives -1. Data slots lie at or after limitKeyPos, so a found slot is
        // positive when maxkeys is positive.
        if (pos > 0)
            return new String(buf, pos + 2, (int)buf[pos] - 2);
        else
            return null;
    }

    /** Stores an integer */
    public void putInt(int key, int value) {
        // writeInt fills two body chars, the high half first.
        writeInt(prepareSlot(key, 4, 1) + 2, value);
    }

    /** Returns an integer value. */
    public int getInt(int key, int def) {
        // When the key holds another type, resolvePos throws ClassCastException instead of
        // returning def.
        int pos = resolvePos(key, 1);
        if (pos > 0)
            return readInt(pos + 2);
        else
            return def;
    }

    /** Stores a character */
    public void putChar(int key, char value) {
        buf[prepareSlot(key, 1, 6) + 2] = value;
    }

    /** returns a character */
    public char getChar(int key, char def) {
        int pos = resolvePos(key, 6);
        if (pos > 0)
            return buf[pos + 2];
        else
            return def;
    }

    /** Stores a boolean */
    public void putBoolean(int key, boolean value) {
        // Stores 0 or 1, which read, getBoolean and typedVisit compare against 1.
        buf[prepareSlot(key, 1, 3) + 2] = value == false ? (char)0 : (char)1;
    }

    /** returns a boolean */
    public boolean getBoolean(int key, boolean def) {
        int pos = resolvePos(key, 3);
        if (pos > 0)
            return buf[pos + 2] == 1;
        else
            return def;
    }

    /** Stores a date */
    public void putDate(int key, Date date) {
        if (date == null)
            throw new NullPointerException("Null date");
        // Only the millisecond timestamp is kept, so getDate builds a new Date on each call.
        writeLong(prepareSlot(key, 8, 5) + 2, date.getTime()); // one char will take 2 bytes
    }

    /** Returns a date */
    public Date getDate(int key) {
        int pos = resolvePos(key, 5);
        if (pos > 0)
            return new Date(readLong(pos + 2));
        else
            return null;
    }

    /** Stores a long */
    public void putLong(int key, long value) {
        writeLong(prepareSlot(key, 8, 13) + 2, value); // one char will take 2 bytes
    }

    /** Returns a long */
    public long getLong(int key, long def) {
        int pos = resolvePos(key, 13);
        if (pos > 0)
            return readLong(pos + 2);
        else
            return def;
    }

    /** Stores a double */
    public void putDouble(int key, double val) {
        // The raw bit pattern is stored, so -0.0 keeps its sign.
        writeLong(prepareSlot(key, 8, 2) + 2, Double.doubleToLongBits(val)); // one char will take 2 bytes
    }

    /** Returns a double */
    public double getDouble(int key, double def) {
        int pos = resolvePos(key, 2);
        if (pos > 0)
            return Double.longBitsToDouble(readLong(pos + 2));
        else
            return def;
    }
    
    /**
     * Missing keys pass through as -1; a found key must carry exactly the requested class ID.
     */
    private int resolvePos(int key, int classId) {
        int pos = resolveDataPos(key);
        if (pos > 0) {
            int cls = buf[pos + 1];
            if (cls != classId)
                throw new ClassCastException();
        }
        return pos;
    }

    private int resolveDataPos(int key) {
        int keyPos = resolveKeyPos(key);
        if (keyPos >= 0) {
            return readInt(keyPos + 2);
        }
        return -1;
    }

    /**
     * Scans entries from newest to oldest, comparing the high half with buf[i] and the low half
     * with buf[i + 1], as writeInt laid them out; key 0x00030005 matches [3, 5]. The cost grows
     * linearly with the number of key entries.
     */
    private int resolveKeyPos(int key) {
        char ch1 = (char)key;
        char ch2 = (char)(key >> 16);
        for (int i = nextKeyPos - 4; i >= 0; i -= 4) {
            if (ch2 == buf[i] && ch1 == buf[i + 1]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object get(int key) {
        int keyPos = resolveKeyPos(key);
        if (keyPos >= 0) {
            return read(readInt(keyPos + 2));
        }
        return null;
    }

    /**
     * Reads the class ID at pos + 1 and the body from pos + 2, and returns boxed types matching
     * inspect: ID 11 gives a Short, 6 a Character and 3 a Boolean.
     */
    Object read(int pos) {
        int cls = buf[pos + 1];
        switch (cls) {
        case 0xff:
            return null;
        case 4:
            return new String(buf, pos + 2, (int)buf[pos] - 2);
        case 1:
            return readInt(pos + 2);
        case 2:
            return Double.longBitsToDouble(readLong(pos + 2));
        case 5:
            return new Date(readLong(pos + 2));
        case 13:
            return readLong(pos + 2);
        case 3:
            return buf[pos + 2] == 1;
        case 6:
            return buf[pos + 2];
        case 9:
            return lookupObject(pos + 2);
        case 11:
            // Casting the char back to short restores the sign: -2 was stored as 0xFFFE and reads
            // back as -2.
            return (short)buf[pos + 2];
        default:
            throw new RuntimeException("Unsupported class ID: " + cls);
        }
    }

    /**
     * Only strings use length, copying exactly that many chars after the header.
     */
    private void write(int pos, int length, int cls, Object value) {
        switch (cls) {
        case 0xff:
            break;
        case 4:
            String s = (String)value;
            s.getChars(0, length, buf, pos + 2);
            break;
        case 1:
            writeInt(pos + 2, (Integer)value);
            break;
        case 2:
            writeLong(pos + 2, Double.doubleToLongBits((Double)value));
            break;
        case 5:
            writeLong(pos + 2, ((Date)value).getTime());
            break;
        case 13:
            writeLong(pos + 2, (Long)value);
            break;
        case 3:
            buf[pos + 2] = value.equals(Boolean.TRUE) ? (char)1 : (char)0;
            break;
        case 6:
            buf[pos + 2] = (Character)value;
            break;
        case 9:
            storeObject(pos + 2, value);
            break;
        case 11:
            buf[pos + 2] = (char)(short)(Short)value;
            break;
        default:
            throw new RuntimeException("Unsupported class ID: " + cls);
        }
    }

    /**
     * objs is created on first use with maxkeys entries and doubled when full, so with 12 keys the
     * thirteenth object store grows it to 24.
     */
    private void storeObject(int pos, Object value) {
        if (objs == null)
            objs = new Object[this.maxkeys];
        if (nextObject >= objs.length)
            objs = Arrays.copyOf(objs, objs.length * 2);
        objs[nextObject] = value;
        writeInt(pos, nextObject++);
    }

    private Object lookupObject(int pos) {
        return objs[readInt(pos)];
    }

    public void delete(int key) {
        deleteAndGetIndex(key);
    }

    int deleteAndGetIndex(int key) {
        int keyPos = resolveKeyPos(key);
        if (keyPos >= 0) {
            deleteAt(keyPos);
            return keyPos;
        }
        return -1;
    }

    private void deleteAt(int keyPos) {
        // Removing the last entry shrinks the key area so its four chars can be reused. Any other
        // entry stays in place with its key overwritten, which keeps insertion order and the
        // positions iterators rely on.
        if (keyPos == nextKeyPos - 4) { // special case for the most recent entry
            nextKeyPos -= 4;
        } else
            writeInt(keyPos, Integer.MIN_VALUE); // marks a deleted entry
        int datapos = readInt(keyPos + 2);
        int len = buf[datapos];
        // Only a slot ending exactly at nextDataPos is reclaimed; any other slot stays as dead
        // space until clear.
        if (datapos + len == nextDataPos) // free some data
            nextDataPos -= len;
        size--;
    }

    private void storeString(int dataPos, String value) {
        value.getChars(0, value.length(), buf, dataPos);
    }

    /**
     * The length includes the 2 header chars, and there are three cases. A big enough old slot is
     * reused in place: its header length shrinks but nextDataPos stays. The last slot is grown in
     * place, extending the buffer as needed. Any other slot is abandoned and a fresh one is
     * appended.
     */
    private int realloc(int keyIndex, int length, int classId) {
        // reuse existing if possible
        int dataPos = readInt(keyIndex + 2);
        int oldlen = (int)buf[dataPos] & 0xffff;
        if (oldlen >= length) {
            buf[dataPos] = (char)length;
            buf[dataPos + 1] = (char)classId;
            return dataPos;
        }
        // can we extend the existing? (if it's the last one)
        if (dataPos + oldlen == nextDataPos) {
            // do we have extra space?
            while (buf.length - dataPos - 2 < length)
                extendData();
            buf[dataPos] = (char)length;
            buf[dataPos + 1] = (char)classId;
            // A last slot of 4 chars at 60 grown to 6 chars moves nextDataPos from 64 to 66.
            nextDataPos += length - oldlen;
            return dataPos;
        }
        // we must alloc anew
        size--;
        // Passing the existing keyIndex makes alloc overwrite this entry's pointer instead of
        // creating a new key entry.
        return alloc(keyIndex, length, classId);
    }

    private int alloc(int keyIndex, int length, int classId) {
        // must extend first maybe?
        if (keyIndex >= limitKeyPos)
            extendAll();
        // where to store data?
        int res = nextDataPos;
        // Doubles until the slot fits: a 500-char slot at 48 in a 198-char buffer needs two
        // doublings, to 792.
        while (buf.length - res - 2 < length) // extend storage?
            extendData();
        // store data
        buf[res] = (char)length;
        buf[res + 1] = (char)classId;
        // The pointer goes into the second half of the key entry; callers write the key into the
        // first half.
        writeInt(keyIndex + 2, res);
        nextDataPos += length;
        size++;
        return res;
    }

    /**
     * Data keeps its offsets, so key entries and pointers need no change.
     */
    private void extendData() {
        char[] newbuf = new char[buf.length * 2];
        System.arraycopy(buf, 0, newbuf, 0, buf.length);
        buf = newbuf;
    }

    /**
     * Doubles the buffer and the key area. Keys stay at the front, the data block moves up by
     * limitKeyPos, and every pointer is raised by the same amount: with 12 keys, data at 48 moves
     * to 96 and a pointer 50 becomes 98. The loop covers all old key slots, deleted ones included.
     */
    private void extendAll() {
        char[] newbuf = new char[buf.length * 2];
        System.arraycopy(buf, 0, newbuf, 0, limitKeyPos); // keys copied
        System.arraycopy(buf, limitKeyPos, newbuf, 2 * limitKeyPos, buf.length - limitKeyPos); // data moved
        buf = newbuf;
        nextDataPos += limitKeyPos;
        maxkeys *= 2;
        for (int pos = 0; pos < limitKeyPos; pos += 4) { // fix all pointers
            writeInt(pos + 2, readInt(pos + 2) + limitKeyPos);
        }
        limitKeyPos *= 2;
    }

    /**
     * Big-endian halves, so 0x00030005 becomes [3, 5].
     */
    private void writeInt(int pos, int value) {
        buf[pos++] = (char)(value >> 16);
        buf[pos] = (char)value;
    }

    /**
     * Big-endian in four chars; readLong shifts each char back into place.
     */
    private void writeLong(int pos, long v) {
        buf[pos + 0] = (char)(v >>> 48);
        buf[pos + 1] = (char)(v >>> 32);
        buf[pos + 2] = (char)(v >>> 16);
        buf[pos + 3] = (char)(v >>> 0);
    }

    private int readInt(int i) {
        // Chars are unsigned, so -1 stored as [0xFFFF, 0xFFFF] gives 0xFFFF0000 + 0xFFFF = -1.
        return (buf[i] << 16) + buf[i + 1];
    }

    private long readLong(int off) {
        return (((long)buf[off + 0] << 48) + ((long)buf[off + 1] << 32) + ((long)buf[off + 2] << 16) + ((long)buf[off + 3] << 0));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(128);
        s.append('{');
        for (int i = 0; i < nextKeyPos; i += 4) {
            int k = readInt(i);
            if (k == Integer.MIN_VALUE) // deleted
                continue;
            // The builder holds only '{' before the first entry, so no separator precedes it.
            if (s.length() > 1) {
                s.append(',');
                s.append(' ');
            }
            s.append(k).append('=');
            appendEntry(readInt(i + 2), s);
        }
        s.append('}');
        return s.toString();
    }

    /**
     * Mirrors read but appends directly, so string chars are copied from buf without building a
     * String.
     */
    private void appendEntry(int pos, StringBuilder s) {
        int cls = buf[pos + 1];
        switch (cls) {
        case 0xff:
            s.append("null");
            break;
        case 4:
            s.append(buf, pos + 2, (int)buf[pos] - 2);
            break;
        case 1:
            s.append(readInt(pos + 2));
            break;
        case 2:
            s.append(Double.longBitsToDouble(readLong(pos + 2)));
            break;
        case 5:
            s.append(new Date(readLong(pos + 2)));
            break;
        case 13:
            s.append(readLong(pos + 2));
            break;
        case 3:
            s.append(buf[pos + 2] == 1);
            break;
        case 6:
            s.append(buf[pos + 2]);
            break;
        case 9:
            s.append(lookupObject(pos + 2));
            break;
        case 11:
            s.append((short)buf[pos + 2]);
            break;
        default:
            throw new RuntimeException("Unsupported class ID: " + cls);
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        return size == 0;
    }

    @Override
    public boolean containsKey(int key) {
        // Found slots are positive, so any present key counts, including one holding null.
        return resolveDataPos(key) > 0;
    }

    /**
     * The buffer and the key area keep their size, and old slots are overwritten by later allocs.
     * Dropping objs releases stored objects and restarts indexes at 0.
     */
    @Override
    public void clear() {
        nextKeyPos = 0;
        nextDataPos = limitKeyPos;
        size = 0;
        objs = null;
        nextObject = 0;
    }

    @Override
    public int[] getKeyArray() {
        // Sized by the live count and filled in insertion order, skipping deleted markers.
        int[] res = new int[size];
        int x = 0;
        for (int i = 0; i < nextKeyPos; i += 4) {
            int k = readInt(i);
            if (k == Integer.MIN_VALUE) // deleted
                continue;
            res[x++] = k;
        }
        return res;
    }

    @Override
    public BinBag clone() {
        // super.clone copies the fields; buf and objs are cloned so writes to the copy do not
        // touch this map, while the objects held in objs are shared.
        BinBag m = (BinBag)super.clone();
        m.buf = buf.clone();
        if (objs != null)
            m.objs = objs.clone();
        return m;
    }

    @Override
    public Iterator<Object> iterator() {
        return new ValIter();
    }

    class ValIter extends Iter implements Iterator<Object> {
        ValIter() {
        }

        @Override
        public Object next() {
            return nextValue();
        }
    }

    @Override
    public IntIterator keys() {
        return new KeyIter();
    }

    class KeyIter extends Iter implements IntIterator {
        KeyIter() {
        }

        @Override
        public Integer next() {
            return nextInt();
        }
    }

    @Override
    public Iterable<IntMap.Entry<Object>> entries() {
        return new EntryIter();
    }

    class EntryIter extends Iter implements Iterable<IntMap.Entry<Object>>, Iterator<IntMap.Entry<Object>> {
        EntryIter() {
        }

        @Override
        public Iterator<IntMap.Entry<Object>> iterator() {
            // The entry iterator serves as its own Iterable, so it is meant for a single pass.
            return this;
        }

        @Override
        public IntMap.Entry<Object> next() {
            // The iterator returns itself as the entry. getKey and getValue read the current
            // position, so each entry is only valid until the next hasNext or next call moves it.
            if (isRead)
                super.search();
            // readcount counts an entry when it is handed out, the same as in nextValue.
            ++readcount;
            isRead = true;
            return this;
        }
    }

    /**
     * A shared cursor: pos points at the current key entry and isRead says whether it was already
     * returned. Iteration ends after initialSize entries or at stop, both fixed when the iterator
     * is created.
     */
    class Iter implements IntMap.Entry<Object> {
        int initialSize = size;
        int stop = maxkeys * 4;
        int pos = 0;
        int readcount;
        boolean isRead;

        Iter() {
            // Skips leading deleted entries so pos rests on the first live one.
            search();
        }

        private void search() {
            // Moves past the current entry if it was consumed, then past deleted markers; clearing
            // isRead after each step makes the next live entry count as unread.
            while (readcount < initialSize && pos < stop && (isRead || readInt(pos) == Integer.MIN_VALUE)) {
                pos += 4;
                isRead = false;
            }
        }

        public boolean hasNext() {
            if (isRead)
                search();
            // search may advance pos, so hasNext also positions the cursor.
            return readcount < initialSize && pos < stop;
        }
        
        int getKeyPos() {
            return pos;
        }

        Object nextValue() {
            if (isRead)
                search();
            if (pos < 0 || pos >= stop)
                throw new IllegalStateException();
            // pos is already on a live unread entry, so the search below leaves it there;
            // advancing waits for the next call, so getKey, getValue and remove refer to the entry
            // just returned.
            int old = pos;
            ++readcount;
            search();
            isRead = true;
            return read(readInt(old + 2));
        }

        public int nextInt() {
            if (isRead)
                search();
            if (pos < 0 || pos >= stop)
                throw new IllegalStateException();
            int old = pos;
            ++readcount;
            search();
            isRead = true;
            return readInt(old);
        }

        public void remove() {
            // Needs an entry already returned by next.
            if (pos < 0 || pos >= stop || !isRead)
                throw new IllegalStateException();
            deleteAt(pos);
            // isRead is still true, so search moves past the removed entry.
            search();
        }

        @Override
        public int getKey() {
            if (pos < 0 || pos >= stop)
                throw new IllegalStateException();
            return readInt(pos);
        }

        @Override
        public Object getValue() {
            if (pos < 0 || pos >= stop)
                throw new IllegalStateException();
            return read(readInt(pos + 2));
        }
        
        @Override
        public String toString() {
            // Calls hasNext, which may advance the cursor.
            return String.format("Iter(pos=%d/%d, read=%b, key=%s, value=%s)", pos, stop, isRead, hasNext() ? getKey() : "?", hasNext() ? getValue() : "?");
        }
    }
    

    @Override
    public IntIterator unsafeKeys() {
        // Returns the same KeyIter as keys.
        return new KeyIter();
    }

    @Override
    public IntMap<Object> copy() {
        return this.clone();
    }

    @Override
    public void visit(Visitor<Object> visitor, Object context) {
        // i counts entries and pos = i * 4; deleted entries are skipped.
        for (int i = 0, pos = 0; pos < nextKeyPos; pos = (++i)<<2) {
            int key = readInt(pos);
            if (key != Integer.MIN_VALUE) {
                visitor.onEntry(key, read(readInt(pos + 2)), context);
            }
        }
    }
    
    @Override
    public void typedVisit(TypedVisitor<Object> visitor, Object cx) {
        // Dispatches by class ID; dates pass raw milliseconds, and IDs without a typed callback
        // (short, object) fall back to onEntry with the decoded value.
        for (int i=0; (i << 2) < nextKeyPos; ++i) {
            int key = readInt(i << 2);
            if (key != Integer.MIN_VALUE) {
                int pos = readInt((i << 2) + 2);
                switch (buf[pos + 1]) {
                case 4:
                    visitor.onString(key, buf, pos+2, buf[pos]-2, cx);
                    break;
                case 1:
                    visitor.onInt(key, readInt(pos + 2), cx);
                    break;
                case 2:
                    visitor.onDouble(key, Double.longBitsToDouble(readLong(pos + 2)), cx);
                    break;
                case 3:
                    visitor.onBool(key, buf[pos + 2] == 1, cx);
                    break;
                case 5:
                    visitor.onDate(key, readLong(pos + 2), cx);
                    break;
                case 13:
                    visitor.onLong(key, readLong(pos + 2), cx);
                    break;
                case 6:
                    visitor.onChar(key, buf[pos + 2], cx);
                    break;
                case 0xff:
                    visitor.onNull(key, cx);
                    break;
                default:
                    visitor.onEntry(key, read(pos), cx);
                }
            }
        }
    }
}
