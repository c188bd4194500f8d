/*
 * Callback that handles one system request's bytes for a client session.
 */
package com.dorsavia.ibus.srv;

public interface SysHandler {
  void handle(int from, ClientSession sess, byte[] buf, int off, int len) throws Exception;
}
