/*
 * Receives I/O failures raised during a flush instead of propagating them.
 */
package com.dorsavia.ibus.util.io;

import java.io.IOException;

public interface IOErrorCallback {
    public void ioError(IOException ex);
}
