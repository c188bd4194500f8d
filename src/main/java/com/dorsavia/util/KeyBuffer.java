package com.dorsavia.util;

import com.dorsavia.io.BAIO;

import java.util.Arrays;

/**
 * Key based on a byte array, with hash code caching.
 * Implementations calculate the hash code while writing for faster calls to {@link #hashCode()}.
 * 
 * @see BAIO
 */
public abstract class KeyBuffer {

    /**
     * Fixed capacity, so writes past its end throw an index exception. Only the first pos bytes
     * belong to the key.
     */
    final byte[] buf;

    KeyBuffer(byte[] buf) {
        this.buf = buf;
    }

    int pos;

    int hash;

    private boolean frozen;

    /**
     * @return same object
     */
    public KeyBuffer reset() {
        // Only the position and hash go back to zero. Old bytes stay in buf but are ignored by
        // equals and getBytes.
        frozenCheck();
        pos = 0;
        hash = 0;
        return this;
    }

    /**
     * Write 1 byte
     * @return same object
     */
    public KeyBuffer writeAsciiChar(char val) {
        frozenCheck();
        pos += BAIO.write8(val, buf, pos);
        hash(pos - 1, pos);
        return this;
    }

    /**
     * Write N bytes
     * @return same object
     */
    public KeyBuffer writeAsciiString(String val) {
        frozenCheck();
        int l = val.length();
        for (int i = 0; i < l; i++) {
            // The cast keeps only the low 8 bits of each char.
            pos += BAIO.write8((byte)val.charAt(i), buf, pos);
        }
        hash(pos - l, pos);
        return this;
    }
    
    /**
     * Write N bytes
     * @return same object
     */
    public KeyBuffer write(byte[] data, int offset, int length) {
        frozenCheck();
        System.arraycopy(data, offset, buf, pos, length);
        pos += length;
        hash(pos - length, pos);
        return this;
    }
    
    /**
     * Write 4 bytes
     * @return same object
     */
    public KeyBuffer writeInt(int val) {
        frozenCheck();
        pos += BAIO.writeInt(val, buf, pos);
        hash(pos - 4, pos);
        return this;
    }

    /**
     * Write 8 bytes
     * @return same object
     */
    public KeyBuffer writeLong(long val) {
        frozenCheck();
        pos += BAIO.writeLong(val, buf, pos);
        hash(pos - 8, pos);
        return this;
    }

    /**
     * Write 8 bytes
     * @return same object
     */
    public KeyBuffer writeDouble(double val) {
        frozenCheck();
        pos += BAIO.writeDouble(val, buf, pos);
        hash(pos - 8, pos);
        return this;
    }

    /**
     * Freeze the hash code.
     * Further call to {@link #reset()} or {@code write} will fail.
     * Other methods, like {@link #getBytes()} will still work.
     */
    public KeyBuffer freeze() {
        frozen = true;
        return this;
    }

    /**
     * @return a frozen copy of the current key.
     */
    @Override
    public KeyBuffer clone() {
        // The copy holds just the written bytes and keeps this key's finished hash, so both stay
        // equal with equal hash codes.
        return new Clone(Arrays.copyOfRange(buf, 0, 0 + pos), hashCode());
    }

    private void frozenCheck() {
        if (frozen) {
            throw new IllegalStateException("Frozen");
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the written bytes, not the type or hash, so a clone equals its source.
        if (obj instanceof KeyBuffer) {
            KeyBuffer kb = (KeyBuffer)obj;
            if (pos != kb.pos) {
                return false;
            }
            for (int i=pos - 1; i >= 0; i--) {
                if (buf[i] != kb.buf[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * @return A new byte array of the buffer items for the current key.
     */
    public byte[] getBytes() {
        return Arrays.copyOf(buf, pos);
    }

    /**
     * @return The internal buffer. Do not modify any item !
     */
    public byte[] getInternalBuffer() {
        // May hold stale bytes past the current position.
        return buf;
    }

    @Override
    public abstract int hashCode();

    /**
     * Hash the given range of the byte buffer internally.
     */
    protected abstract void hash(int start, int end);

    /**
     * @return A new Jenkins-hashed key buffer of the given capacity.
     */
    public static KeyBuffer get(int capacity) {
        return new Jenkins(new byte[capacity]);
    }

    /**
     * @return A frozen key wrapping the whole given buffer, already hashed.
     */
    public static KeyBuffer wrap(byte[] buf) {
        // The array is wrapped, not copied, and its whole length counts as written.
        Jenkins k= new Jenkins(buf);
        k.pos = buf.length;
        k.hash(0, k.pos);
        k.freeze();
        return k;
    }

    private static final class Clone extends KeyBuffer {
        private final int hashCode;

        public Clone(byte[] clone, int hashCode) {
            super(clone);
            this.hashCode = hashCode;
            // Writes are refused after freeze, so hash() is never needed on a clone.
            this.pos = clone.length;
            freeze();
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        protected void hash(int start, int end) {
            // hash code is fixed at construction
        }
    }

    /**
     * Jenkins one-at-a-time hash, computed incrementally while writing.
     */
    private static final class Jenkins extends KeyBuffer {

        public Jenkins(byte[] buf) {
            super(buf);
        }

        @Override
        protected void hash(int start, int end) {
            int hash = this.hash;
            for (int i = start; i < end; i++) {
                // Bytes are signed, so values from 0x80 up add a negative amount.
                hash += (buf[i]);
                hash += (hash << 10);
                hash ^= (hash >> 6);
            }
            this.hash = hash;
        }

        @Override
        public int hashCode() {
            // Final mixing works on a copy, so more bytes can still be added after hashCode() is
            // called.
            int hash =  this.hash;
            hash += hash << 3;
            hash ^= hash >> 11;
            hash += hash << 15;
            return hash;
        }

        @Override
        public String toString() {
            return "KeyBuffer[" + LogUtils.toString(buf, 0, pos) + "]";
        }

    }
}
