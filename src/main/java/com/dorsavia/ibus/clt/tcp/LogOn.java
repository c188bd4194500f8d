/*
 * Sends the login map as one system frame and returns the server's reply map. The map is
 * serialized into a buffer that starts at 4096 bytes and doubles whenever writing overflows. The
 * reply frame is parsed as a map from byte 7. An errorCode entry becomes a ConnectionException
 * carrying the server's errorMessage, or a generic text with the code when no message is given.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.ba.MapIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.util.Map;

class LogOn 
{
	private static final Log log = Logging.get(LogOn.class);
	@SuppressWarnings("unchecked")
	public static final 
	Map<String, Object> doLogOn(final Map<String, Object> loginData, final InputStream in, final OutputStream out)
	throws Exception
	{
		byte[] buf = new byte[4096];
		int len;
		// Each failed attempt discards the buffer and rewrites from offset 0 in one twice as
		// large: 4096, 8192, 16384 and so on.
		while (true) {
			try {
				len = MapIO.INSTANCE.write(buf, 0, loginData);
				break;
			} catch (ArrayIndexOutOfBoundsException oob) {
				log.info("Extending buffer to %db", buf.length * 2);
				buf = new byte[buf.length * 2];
			} catch (BufferOverflowException oob) {
				log.info("Extending buffer to %db", buf.length * 2);
				buf = new byte[buf.length * 2];
			}
		}
		sendSystem(out, buf, len);
		buf = Header.readFrame(in);
		// A null frame from the reader is treated as a failed logon.
		if (buf == null) {
			throw new ConnectionException("Logon failure.");
		}
		final Map<String, Object> map = (Map<String, Object>) 
			MapIO.INSTANCE.read(buf, new int[] {7});
		if (log.isDebugEnabled()) {
			log.debug("Server login data: "+map);
		}
		final Integer error = (Integer) map.get("errorCode");
		if (error != null) {
			final StringBuilder errMsg = new StringBuilder(128);
			errMsg.append("RemoteException: ");
			final String msg = (String) map.get("errorMessage");
			if (msg == null) {
				errMsg.append("Unknown error (code ").append(error).append(')');
			}
			else {
				errMsg.append(msg);
			}
			throw new ConnectionException(errMsg.toString(), error);
		}
		return map;
	}
	private static void sendSystem(final OutputStream out,
			                       final byte[] msg,
			                       final int ln)
	throws IOException
	{
		final byte[] head = Header.system(0);
		// For a header of h bytes and a 100-byte map, the length prefix is 96+h.
		BAIO.writeInt(ln + head.length - 4, head, 0); // head.length - 4 <- don't count the header
		out.write(head);
		out.write(msg, 0, ln);
		out.flush();
	}
}
