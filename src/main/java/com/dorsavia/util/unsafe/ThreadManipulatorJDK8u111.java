/*
 * Used when `Thread`'s `name` field is a `String`. It reads the name through `getName()` and gets
 * chars through `UnsafeTool.getChars`, whose behaviour depends on which string manipulator was
 * selected at startup.
 */
package com.dorsavia.util.unsafe;

import com.dorsavia.util.BytesBuilder;

import java.util.Arrays;

class ThreadManipulatorJDK8u111 extends ThreadManipulator {
    public  BytesBuilder appendThreadName(BytesBuilder sb, Thread thread) {
        return sb.append(thread.getName());
    }

    public BytesBuilder appendThreadName(BytesBuilder sb, Thread thread, int maxLength) {
        return defaultAppendThreadName(sb, thread, maxLength);
    }

    public char[] getThreadNameChars(Thread thread) {
        return UnsafeTool.getChars(thread.getName());
    }

    public boolean threadNameEquals(Thread thread, char []name) {
        return Arrays.equals(name, getThreadNameChars(thread));
    }

}
