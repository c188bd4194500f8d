/*
 * Used when `Thread`'s `name` field is not a `String`. The field is read as a `char[]` through
 * `Unsafe`, and that array is appended or compared in place.
 */
package com.dorsavia.util.unsafe;

import com.dorsavia.util.BytesBuilder;

import java.util.Arrays;

class ThreadManipulatorInitial extends ThreadManipulator {
    private static final long thread_Name = UnsafeTool.getField(Thread.class, "name");

    public BytesBuilder appendThreadName(BytesBuilder sb, Thread thread) {
        return sb.append(getThreadNameChars(thread));
    }

    public BytesBuilder appendThreadName(BytesBuilder sb, Thread thread, int maxLength) {
        char[] chars = getThreadNameChars(thread);
        // Same truncation as `defaultAppendThreadName`: a name longer than `maxLength` keeps only
        // its last `maxLength` chars.
        int len = chars.length;
        if (len <= maxLength) {
            sb.append(chars);
        } else {
            sb.append(chars, len - maxLength, maxLength);
        }
        return sb;
    }

    public char[] getThreadNameChars(Thread thread) {
        return (char[]) UnsafeTool.UNSAFE.getObject(thread, thread_Name);
    }

    public boolean threadNameEquals(Thread thread, char []name) {
        // Compares array contents, not references.
        return Arrays.equals(name, getThreadNameChars(thread));
    }
}
