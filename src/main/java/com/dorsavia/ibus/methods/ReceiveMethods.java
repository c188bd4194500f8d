/*
 * Declares two receive calls: one with separate header and body arrays, one taking a frame slice.
 */
package com.dorsavia.ibus.methods;

import java.io.IOException;

public interface ReceiveMethods {

    void recv(byte[] buffer, byte[] header, int offset, int reqId, boolean releaseLock) throws IOException;

    void receiveFrame(byte[] frame, int offset, int length, boolean isCopy, boolean releaseLock) throws Exception;

}
