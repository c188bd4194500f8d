/*
 * Sends a user authentication as a binary request and decodes the JSON reply into a
 * UserAuthResponse. The login and password are serialized before the base constructor runs. The
 * constructor then wipes the caller's char array and applies the context's auth timeout. It also
 * marks the request secure, so AbstractLinkRequest.send zeroes the bytes after sending.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.fasterxml.jackson.databind.ObjectReader;
import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.clt.CltKeyMgmt;
import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.UserAuthResponse;
import com.dorsavia.soa.impl.ibus.link.BinReqs;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

import java.io.IOException;
import java.util.Arrays;

public class AuthUserBin extends AbstractPromiseRequest<UserAuthResponse> {
	private static final Log log = Logging.get(AuthUserBin.class);

	private static final ObjectReader READER = JsonUtils.MAPPER.readerFor(UserAuthResponse.class);

	public AuthUserBin(SOAContextImpl ctx, int sid, String login, char[] password, boolean onlyCheck, boolean isToken) throws Exception {
		super(ctx, sid, serialize(ctx, login, password, onlyCheck, isToken));
		Arrays.fill(password, '\0');
		setTimeout(ctx.getAuthTimeout());
		this.secure = true;
	}

	/**
	 * Layout: request code, onlyCheck, isToken, process id, login, then a short length and the
	 * password bytes. A 12-byte password is written as length 12 followed by its 12 bytes. Tokens
	 * go as raw bytes, and passwords are encrypted with the remote key.
	 */
	private static byte[] serialize(SOAContextImpl ctx, String login, char[] password, boolean onlyCheck, boolean isToken) throws Exception {
		IbusLink link = (IbusLink) ctx.getLink();
		CltKeyMgmt keyMgmt = ((AbstractClient) link.getBus()).keyMgmt;
		byte[] pw;
		if (!isToken) {
			pw = CryptUtil.encrypt(password, keyMgmt, log);
		} else {
			pw = CryptUtil.toBytes(password);
		}
		Arrays.fill(password, '\0');
		ByteArrayOutputStream3 res = new ByteArrayOutputStream3(256);
		res.write(BinReqs.AUTH_WITH_PASSWORD);
		IO.writeBoolean(res, onlyCheck);
		IO.writeBoolean(res, isToken);
		IO.writeWord(res, ctx.getProcessId());
		IO.writeWord(res, login);
		IO.writeShort(res, pw.length);
		for (byte c : pw) {
			res.write(c);
		}
		return res.toByteArray();
	}

	@Override
	protected UserAuthResponse readValue(byte[] msg, int off, int len) throws IOException {
		return READER.readValue(msg, off, len);
	}
}
