/*
 * Signals a remote call failure, built from a cause or a message.
 */
package com.dorsavia.ibus;

public class RemoteException extends IBusException {
	public RemoteException(Throwable cause) {super(cause);}
	public RemoteException(String string) {super(string);}
}
