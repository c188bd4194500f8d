package com.dorsavia.util;

import com.dorsavia.io.ByteArrayOutputStream2;
import com.dorsavia.io.ByteArrayOutputStream3;

/**
 * Thread local variables.
 */
public final class Local {

    /**
     * Each Local instance holds one object of each kind per thread. A later call on the same
     * thread hands out the same object again, so finish with it before asking again.
     */
    private final ThreadLocal<StringBuilder> sb = ThreadLocal.withInitial(() -> new StringBuilder(1024));

    private final ThreadLocal<BytesBuilder> bb = ThreadLocal.withInitial(() -> new BytesBuilder(1024));

    @Deprecated
    private final ThreadLocal<ByteArrayOutputStream2> bout2 = ThreadLocal.withInitial(() -> new ByteArrayOutputStream2(4096));

    private final ThreadLocal<ByteArrayOutputStream3> bout3 = ThreadLocal.withInitial(() -> new ByteArrayOutputStream3(4096));

    private final ThreadLocal<byte[]> bytes = ThreadLocal.withInitial(() -> new byte[8192]);

    /**
     * (buf.length > 16384) ? new StringBuilder : buf.reset()
     * @return A re-usable {@link StringBuilder} owned by the current thread
     */
    public StringBuilder stringBuilder() {
        StringBuilder s = sb.get();
        if (s.length() > 16384) {
            sb.remove();
        }
        s.setLength(0);
        return s;
    }

    public BytesBuilder bytesBuilder() {
        BytesBuilder s = bb.get();
        if (s.length() > 16384) {
            bb.remove();
        }
        s.setLength(0);
        return s;
    }

    /**
     * (buf.size() > 65536) ? new ByteArrayOutputStream2(4096) : buf.reset()
     * @return A re-usable {@link ByteArrayOutputStream2} owned by the current thread
     */
    public ByteArrayOutputStream2 outStream() {
        ByteArrayOutputStream2 b = bout2.get();
        if (b.size() > 65536) {
            bout2.remove();
        }
        b.reset();
        return b;
    }

    /**
     * (buf.size() > 65536) ? new ByteArrayOutputStream3(4096) : buf.reset()
     * @return A re-usable {@link ByteArrayOutputStream3} owned by the current thread
     */
    public ByteArrayOutputStream3 outStream3() {
        ByteArrayOutputStream3 b = bout3.get();
        if (b.size() > 65536) {
            bout3.remove();
        }
        b.reset();
        return b;
    }

    /**
     * buf.length < minSize ? new buf[minSize] : buf
     * @return A re-usable {@code byte[]} owned by the current thread
     */
    public byte[] bytes(int minSize) {
        byte[] buf = bytes.get();
        // Grows only. A larger request replaces the array and drops its contents, while a smaller
        // one gets the existing array. Contents are never cleared.
        if (buf.length < minSize) {
            bytes.set(buf = new byte[minSize]);
        }
        return buf;
    }

}
