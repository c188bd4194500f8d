/*
 * Contract for recording typed binary packets; addType returns the id that later log calls take.
 */
package com.dorsavia.netutils.binlog;

import com.dorsavia.util.Disposeable;

import java.util.Properties;

public interface BinaryLog extends Disposeable
{
    void log (int packetType, byte[] buf);

    void log (int packetType, byte[] buf, int off, int len);

    int addType (String name, Properties info);
}
