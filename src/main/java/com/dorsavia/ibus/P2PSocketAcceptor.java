package com.dorsavia.ibus;

/**
 * newSocket may receive null when a slave reconnects. An exception thrown here becomes the logon
 * response sent to that slave.
 */
public interface P2PSocketAcceptor {

	/**
	 * Callback for new slave socket, the slave will be connected to the master when his configuration
	 * has somehow been validated (i.e. {@link #getLoginResponse()}{@code .isSuccess()} will return 
	 * {@code true}).
	 * 
	 * @param socket The new slave socket ready to be used, {@code null} if the slave reconnected and
	 * the registered listener ({@link ReconnectListener#onReconnect()}) will be called instead
	 * @throws Exception which in turn will return the same exception as the logon response to the
	 * slave
	 * @see #setSocketAcceptor(P2PSocketAcceptor)
	 */
	public void newSocket(P2PSlaveSocket socket) throws Exception;
}
