/*
 * WSPublisher that writes every published string to one WebSocket. It is used to send snapshots to
 * a single subscriber.
 */
package com.dorsavia.psrv.ws;

import org.java_websocket.WebSocket;

public class SinglePublisher extends WSPublisher {

    private WebSocket ws;

    public SinglePublisher(WebSocket ws) {
        this.ws = ws;
    }

    @Override
    public void publish(String string) {
        ws.send(string);
    }

    @Override
    public boolean hasClients() {
        // Reports true unconditionally, because its single socket is the whole audience.
        return true;
    }

}
