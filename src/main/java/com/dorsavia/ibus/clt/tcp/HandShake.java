/*
 * Runs the client side of the connection handshake on raw streams, before login. The client writes
 * the magic number, then a length-prefixed block. That block is zero when key management is off;
 * otherwise it holds one key-exchange message carrying a map with the public key algorithm, the
 * encoded key and the login method. Next it checks the server's magic number and reads an 80-byte
 * identification, then a length-prefixed block of typed messages. Key-exchange messages feed the
 * remote info into keyMgmt, while a zero length records that there is no remote key.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.proto.Constants;
import com.dorsavia.ibus.proto.CryptConstants;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;
import com.dorsavia.io.ba.MapIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

class HandShake 
{
    private static final Log log = Logging.get(HandShake.class);

	public static final 
	void doHandShake(final AbstractClient clt, final InputStream in, final OutputStream out) 
	throws Exception
	{
		IO.writeInt(out, Constants.MAGIC_NUMBER); // <-- Protocol id '1.3'
		if (clt.keyMgmt.isEnabled())
		{
			// Layout is [count=1][type][int map length][map]; after the two single bytes pos is 2,
			// so the map starts at 6 and 6+len bytes are sent.
			final byte[] buf = new byte[1024];
			int pos = 0;
			pos += BAIO.writeU8(1, buf, pos);
			pos += BAIO.writeU8(CryptConstants.KEY_EXCHANGE, buf, pos);
			final PublicKey pkey = clt.getPublicKey();
			final Map<String, Object> map = new HashMap<>();
			map.put("crypt.pubkey.algo", pkey.getAlgorithm());
			map.put("crypt.pubkey", pkey.getEncoded());
			map.put("crypt.login.method", "pwd.crypt.base64");
			// The map is written first at pos+4 so its length can be filled into the four bytes
			// reserved before it.
			final int len = MapIO.INSTANCE.write(buf, pos+4, map);
			BAIO.writeInt(len, buf, pos);
			IO.writeInt(out, pos+4+len);
			out.write(buf, 0, pos + 4 + len);
		}
		else // No key management
		{
			IO.writeInt(out, 0);
		}
		out.flush();
		int val = IO.readInt(in);
		if (val != Constants.MAGIC_NUMBER) {
			throw new IOException("Unknown protocol (not an I-Bus v1.3+ server?)");
		}
		// Fixed-size server identification block
		byte[] buf = new byte[80];
		IO.readFully(in, buf);
        if (log.isDebugEnabled()) {
        	log.debug("Server identification: ["+new String(buf).trim()+"]");
        }
		int len = IO.readInt(in);
		if (len > 0) { // We are ready to receive the key
			// The upper bound keeps a corrupt length from forcing a huge allocation.
			if (len > 5000000) {
				throw new IOException("Handshake data too big");
			}
			buf = new byte[len];
			IO.readFully(in, buf);
			final int[] pos = new int[] {0};
			// A one-element array serves as a cursor that the BAIO reads advance.
			final int nbMsg = BAIO.readU8(buf, pos);
			for (int i = 0; i < nbMsg; i++) {
				final int msgType = BAIO.readU8(buf, pos);
				final int mlen    = BAIO.readInt(buf, pos);
				if (msgType == CryptConstants.KEY_EXCHANGE) { // Key information
					// A copy of the cursor is given to the map reader. The loop then advances by
					// the declared mlen, so the next message stays aligned however many bytes the
					// reader consumed.
					readKeyInformation(clt, buf, new int[] {pos[0]}, mlen);
				}
				else {
					if (log.isDebugEnabled()) {
						log.debug("Received unknown message %d of size %d", msgType, mlen);
					}
				}
				pos[0] += mlen;
			}
		}
		else if (len < 0) {
			throw new IOException("Illegal buffer size: "+len);
		}
		else { // No key-management - we know it
			clt.keyMgmt.setNoRemoteKey();
		}		
	}
	@SuppressWarnings("unchecked")
	private static void readKeyInformation(final AbstractClient clt, final byte[] buf, final int[] pos, final int length)
	throws Exception
	{
		Map<String, Object> map;
		map = (Map<String, Object>) MapIO.INSTANCE.read(buf, pos);
		clt.keyMgmt.setRemoteInfo(map);
	}
}
