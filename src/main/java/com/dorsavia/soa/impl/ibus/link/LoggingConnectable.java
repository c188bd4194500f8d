/*
 * Wraps a Connectable so that each connect attempt first logs the properties of a separate
 * HasProperties source, while every other call passes straight to the delegate. IbusLink passes
 * its bus as both the delegate and the properties source.
 */
package com.dorsavia.soa.impl.ibus.link;

import com.dorsavia.logging.Log;
import com.dorsavia.net.Connectable;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.net.ConnectionListener;
import com.dorsavia.util.HasProperties;

class LoggingConnectable implements Connectable {

    private final Connectable delegate;
    private final HasProperties info;
    private final Log log;

    LoggingConnectable(Connectable delegate, HasProperties info, Log log) {
        this.delegate = delegate;
        this.info = info;
        this.log = log;
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public void connect() throws ConnectionException {
        // Logged before delegating, so the properties appear even when the attempt throws.
        log.info("Connecting with info="+info.getProperties());
        delegate.connect();
    }

    @Override
    public void disconnect() throws ConnectionException {
        delegate.disconnect();
    }

    @Override
    public void addConnectionListener(ConnectionListener listener) {
        delegate.addConnectionListener(listener);
    }

    @Override
    public void removeConnectionListener(ConnectionListener listener) {
        delegate.removeConnectionListener(listener);
    }
}
