/*
 * Sends a password change as a binary request and decodes the JSON reply into a UserImpl.
 * serialize encrypts the old and new passwords with the remote key, wiping the caller's char
 * arrays. The request is marked secure and runs under the auth timeout.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.fasterxml.jackson.databind.ObjectReader;
import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.clt.CltKeyMgmt;
import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.UserImpl;
import com.dorsavia.soa.impl.ibus.link.BinReqs;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

import java.io.IOException;
import java.util.Arrays;

public class UpdatePassBin extends AbstractPromiseRequest<User> {
	private static final Log log = Logging.get(UpdatePassBin.class);

	private static final ObjectReader READER = JsonUtils.MAPPER.readerFor(UserImpl.class);

	public UpdatePassBin(SOAContextImpl ctx, int sid, String login, char[] oldPassword, char[] newPassword) throws Exception {
		super(ctx, sid, serialize(ctx, login, oldPassword, newPassword));
		setTimeout(ctx.getAuthTimeout());
		this.secure = true;
	}

	/**
	 * Layout: request code, login, then the old and the new password, each as a short length
	 * followed by its bytes; a 32-byte encrypted password is written as 32 then 32 bytes.
	 */
	private static byte[] serialize(SOAContextImpl ctx, String login, char[] oldPassword, char[] newPassword) throws Exception {
		IbusLink link = (IbusLink) ctx.getLink();
		CltKeyMgmt keyMgmt = ((AbstractClient) link.getBus()).keyMgmt;
		ByteArrayOutputStream3 res = new ByteArrayOutputStream3(256);
		res.write(BinReqs.UPDATE_PASSWORD);
		IO.writeWord(res, login);
		writePassword(res, CryptUtil.encrypt(oldPassword, keyMgmt, log));
		writePassword(res, CryptUtil.encrypt(newPassword, keyMgmt, log));
		return res.toByteArray();
	}

	/**
	 * Zeroes pw after writing it, including a plain copy that encrypt returned unencrypted.
	 */
	private static void writePassword(ByteArrayOutputStream3 res, byte[] pw) throws IOException {
		IO.writeShort(res, pw.length);
		for (byte c : pw) {
			res.write(c);
		}
		Arrays.fill(pw, (byte)0);
	}

	@Override
	protected User readValue(byte[] msg, int off, int len) throws Exception {
		return READER.readValue(msg, off, len);
	}
}
