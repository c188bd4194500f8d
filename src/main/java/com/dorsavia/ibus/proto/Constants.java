/*
 * Holds the protocol's magic number as one shared constant.
 */
package com.dorsavia.ibus.proto;

public interface Constants {
    public static final int MAGIC_NUMBER = 2011338;
}
