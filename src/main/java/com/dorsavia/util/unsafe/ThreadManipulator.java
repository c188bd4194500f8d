/*
 * Abstracts how a `Thread` stores its name, so that names can be appended to a `BytesBuilder` or
 * compared without caring whether the field is a `char[]` or a `String`.
 */
package com.dorsavia.util.unsafe;

import com.dorsavia.util.BytesBuilder;

abstract class ThreadManipulator {
    public abstract BytesBuilder appendThreadName(BytesBuilder sb, Thread thread);

    public abstract BytesBuilder appendThreadName(BytesBuilder sb, Thread thread, int maxLength);

    /**
     * When the name is too long, the tail is kept. For example "worker-0042" (11 chars) with
     * maxLength 4 appends from index 7 for 4 chars, giving "0042".
     */
    protected BytesBuilder defaultAppendThreadName(BytesBuilder sb, Thread thread, int maxLength) {
        String name = thread.getName();
        int len = name.length();
        if (len <= maxLength) {
            sb.append(name);
        } else {
            char[] chars = UnsafeTool.getChars(name);
            sb.append(chars, len - maxLength, maxLength);
        }
        return sb;
    }

    public abstract char[] getThreadNameChars(Thread thread);

    public abstract boolean threadNameEquals(Thread thread, char[] name);
}
