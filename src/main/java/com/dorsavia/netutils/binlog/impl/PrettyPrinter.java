/*
 * Renders packet bytes as text; in BasicHandler, a null result prints nothing.
 */
package com.dorsavia.netutils.binlog.impl;

public interface PrettyPrinter
{
    String prettyPrint (int type, byte[] buf, int offset, int length);
}
