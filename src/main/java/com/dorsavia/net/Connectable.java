/*
 * Contract for an object that connects, disconnects, reports its state and accepts
 * ConnectionListener registrations.
 */
package com.dorsavia.net;

public interface Connectable {

	boolean isConnected();

	void connect() throws ConnectionException;

	void disconnect() throws ConnectionException;

	void addConnectionListener(ConnectionListener listener);

	void removeConnectionListener(ConnectionListener listener);
}
