/*
 * Callbacks the selector thread makes when a client connects, sends bytes or closes.
 */
package com.dorsavia.netutils.nio;

public interface NIOServerListener
{

    void onAccept(ClientSocket socket) throws Exception;

    void onData(NIOServer server, ClientSocket socket, byte[] data, int offset, int count) throws Exception;

    void onClose(ClientSocket socket);

}
