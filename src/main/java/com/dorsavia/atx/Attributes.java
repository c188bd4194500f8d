package com.dorsavia.atx;

/**
 * SAX-like version of Attributes (ignores namespaces and such)
 *
 */
public interface Attributes {

    /**
     * Number of name/value pairs. Indexes run from 0 to getLength() - 1.
     */
    int getLength();

    String getQName(int index);

    String getValue(int index);
}
