package com.dorsavia.ibus.srv.tcp;

import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class LogOn {

	public static final long CLOSE_DELAY = 100;

	/**
	 * Reads a (compulsory) logon data from an InputStream.
	 * 
	 * @param in
	 * @return the logon data as a map
	 * @throws IOException
	 *             if the stream cannot be read
	 */
	static Map<String, Object> readLoginData(InputStream in) throws IOException {
		byte[] logon = Header.readFrame(in);
		try {
			// login data starts after the 7-byte header
			return (Map<String, Object>) Util.toMap(logon, 7);
		} catch (Throwable t) {
			throw new ProtocolFailure("Unable to read login data from client.", logon, t);
		}
	}

}
