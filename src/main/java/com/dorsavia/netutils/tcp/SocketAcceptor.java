package com.dorsavia.netutils.tcp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Interface for callbacks for AbstractAcceptor. */
public interface SocketAcceptor {
    /** This method is called when a Socket has been accepted by AbstractAcceptor. */
    void onAccept(Socket s, InputStream in, OutputStream out) throws Exception;
}
