/*
 * Server half of the I-Bus connection handshake. handShake first writes the magic number and an
 * 80-byte text banner, then reads the client's magic number. Next it reads an optional
 * length-prefixed block of typed messages and stores any key-exchange map on the session. Finally
 * it answers with the server's own block, which carries the public key and crypted cookie only
 * when both sides have encryption enabled. Early I/O failures become EOFException, protocol
 * mismatches RejectedException, and other errors a false return.
 */
package com.dorsavia.ibus.srv.tcp;

import com.dorsavia.ibus.proto.Constants;
import com.dorsavia.ibus.proto.CryptConstants;
import com.dorsavia.ibus.srv.AbstractClientSession;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.util.Util;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;
import com.dorsavia.io.ba.MapIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

public class HandShake {

	private static final Log log = Logging.get(HandShake.class);

	/**
	 * One of two magic values of the older hsbus protocol, checked only to give clients of that
	 * protocol a clearer rejection message.
	 */
	public static final int HS_PROTOCOL_VERSION = 20050526;

	private static boolean isHSBus(int magic) {
		return magic == HS_PROTOCOL_VERSION || magic == 20170706;
	}

	// ************************************************************************
	// Methods for client
	// server
	// ************************************************************************

	public static final void writeHeader(OutputStream out) throws IOException {
		IO.writeInt(out, Constants.MAGIC_NUMBER);
		// NB total length = 79 + "\n"
		String s = String.format("I-Bus %s (c) Acme 2007-2014 %80s", Server.VERSION.getVersion(), "");
		// The %80s padding ensures at least 79 characters, so the substring cannot fail however
		// short the version string is.
		s = s.substring(0, 79) + "\n";
		out.write(s.getBytes());
	}

	public static final void writeHandShakeData(AbstractClientSession clt, OutputStream out) throws Exception {
		// Both flags must hold; otherwise a zero length tells the client that no key block
		// follows.
		if (clt.isRemoteEncryptionEnabled() && clt.isEncryptionEnabled()) {
			// The layout is a count byte, a type byte, and a 4-byte length slot at offset 2 that
			// is filled after the map is written at offset 6. The total comes first, so a 200-byte
			// map gives 206.
			byte[] data = new byte[1024];
			int pos = 0;
			pos += BAIO.writeU8(1, data, pos);// nbMsg
			pos += BAIO.writeU8(CryptConstants.KEY_EXCHANGE, data, pos);// msgId=INFO
			PublicKey pkey = clt.getServerPublicKey();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("crypt.pubkey.algo", pkey.getAlgorithm());
			map.put("crypt.pubkey", pkey.getEncoded());
			map.put("crypt.cookie", clt.getCryptedCookie());
			map.put("crypt.login.method", "pwd.crypt.base64");
			int len = MapIO.INSTANCE.write(data, pos + 4, map);
			BAIO.writeInt(len, data, pos);// data.length
			IO.writeInt(out, pos + 4 + len);// buffer.length
			out.write(data, 0, pos + 4 + len);
		} else {
			IO.writeInt(out, 0);// buffer.length = 0
		}
		out.flush();
	}

	private static byte[] readBytes(InputStream in, int len) throws IOException {
		// Reads exactly len bytes in chunks of at most 8192, so memory grows with the data
		// actually received instead of len being allocated up front; len 20000 needs at least
		// three reads.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			// A stream that ends early raises EOFException naming how many bytes had arrived.
			if (n < 0) {
				throw new EOFException("End of stream after " + (len - remaining) + " of " + len + " bytes");
			}
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * pos is a one-element array so MapIO can advance it while reading the map that starts at off.
	 * The map is stored on the session as the remote key.
	 */
	public static final void readKeyInformation(AbstractClientSession session, byte[] data, int off, int len) {
		int[] pos = { off };
		Map<String, Object> map = MapIO.INSTANCE.read(data, pos);
		session.setRemoteKey(map);
	}

	/**
	 * Performs the initial handshake with client.
	 * 
	 * @param client
	 * @param out
	 * @param in
	 * @return false if error, true otherwise
	 * @throws RejectedException
	 * @throws EOFException
	 */
	public static final boolean handShake(TCPClient client, OutputStream out, InputStream in) throws RejectedException,
			EOFException {
		int magicNumber;
		// Only the banner write and the magic read are covered here: an IOException means the
		// client went away and becomes EOFException, and any other exception gives false.
		try {
			writeHeader(out);
			magicNumber = IO.readInt(in);
		} catch (IOException e) {
			if (log.isDebugEnabled()) {
				log.debug("Client %s closed during handshake (%s)", client, Util.msg(e));
			}
			throw new EOFException(e.getMessage());
		} catch (Exception e) {
			log.warn("Invalid handshake from " + client + " (" + Util.msg(e) + ")");
			log.debug("handshake stack trace:", e);
			return false;
		}

		try {
			// A wrong magic number is rejected; values of the older hsbus protocol get their own
			// message.
			if (magicNumber != Constants.MAGIC_NUMBER) {
				if (isHSBus(magicNumber)) {
					throw new RejectedException("client issue: try to connect to ibus-server with an hsbus client ("
							+ magicNumber + ")");
				}
				throw new RejectedException("Unknown protocol (" + magicNumber + ")");
			}
			int len = IO.readInt(in);
			// A zero or negative length means the client sent no message block; nothing more is
			// read, and the server still replies.
			if (len > 0) {
				byte[] buf = readBytes(in, len);
				int[] pos = { 0 };
				int nbMsg = BAIO.readU8(buf, pos);
				for (int i = 0; i < nbMsg; i++) {
					int msgType = BAIO.readU8(buf, pos);// msgType
					int mlen = BAIO.readInt(buf, pos);// data.length
					if (msgType == CryptConstants.KEY_EXCHANGE) {
						// readKeyInformation gets a copy of the offset, and pos[0] then moves by
						// mlen, so each message is skipped by its declared length whatever the
						// parser consumed.
						readKeyInformation(client, buf, pos[0], mlen);
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Received unknown message %d of size %d", msgType, mlen);
						}
					}
					pos[0] += mlen;
				}
			}
			// The server's block goes out only after the client's block has been fully processed
			// into the session.
			writeHandShakeData(client, out);
			return true;
		} catch (EOFException e) {
			if (log.isDebugEnabled()) {
				log.debug("Client " + client + " closed during handshake (" + Util.msg(e) + ")");
			}
			throw e;
		} catch (RejectedException e) {
			log.warn("Invalid handshake from " + client + " (" + Util.msg(e) + ")");
			log.debug("handshake stack trace:", e);
			throw e;
		} catch (Exception e) {
			log.warn("Invalid handshake from " + client + " (" + Util.msg(e) + ")");
			log.debug("handshake stack trace:", e);
			return false;
		}
	}

}
