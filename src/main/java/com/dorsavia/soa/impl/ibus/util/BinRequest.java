/*
 * Handler for one binary request type, called with the payload that follows its type byte.
 */
package com.dorsavia.soa.impl.ibus.util;

import java.io.IOException;

public interface BinRequest {
    void exec(int reqId, int peerId, byte[] buf, int off, int len) throws IOException;
}
