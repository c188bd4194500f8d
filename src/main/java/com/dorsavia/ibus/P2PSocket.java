package com.dorsavia.ibus;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface is shared by master and slave sockets. send accepts at most 7 bytes of side info,
 * and the side info channel must be assigned before calling it. Breaking either rule throws
 * IllegalArgumentException rather than IOException, so callers that catch only IOException will
 * not see it.
 */
public interface P2PSocket extends Closeable 
{
	/**
	 * Return an output stream from this socket.
	 * 
	 * @return an output stream from this socket
	 */
	public OutputStream getOutputStream();
	
	/**
	 * Return an input stream from this socket.
	 * 
	 * @return an input stream from this socket
	 */
	public InputStream getInputStream();
	
	/**
	 * Transmit the requested side info to the master {@linkplain #getOutputStream() output stream}.
	 * 
	 * @param data The side info data to transmit, must be less than or equal to 7 bytes in size
	 * @param off The offset from where the side info data should be transmitted
	 * @param len The length of the side info data to transmit
	 * @param flush Whether this call should flush synchronously the underlying {@linkplain 
	 * #getOutputStream() output stream} after having received the final slave data chunk (if {@code true}) 
	 * or if the underlying {@linkplain #getOutputStream() output stream} should be known to be flushed
	 * elsewhere (if {@code false}).
	 * @throws IOException If some other I/O error occurs
	 * @throws IllegalArgumentException If {@code len} &gt; 7
	 * @throws IllegalArgumentException If the {@linkplain #setSideInfoChannelAssigned(boolean) side info
	 * channel has not been assigned} prior to the call
	 */
	public void send(byte[] data, int off, int len, boolean flush) throws IOException;
}
