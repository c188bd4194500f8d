/*
 * Describes a CPU architecture by its canonical name and whether it is 32- or 64-bit.
 */
package com.dorsavia.platforms;

public interface Architecture {
    String  canonicalName();
    boolean is32();
    boolean is64();
    interface CanonicalNames{
        String X86      = "x86";
        String X86_64   = "x86-64";
    }
}
