/*
 * Sends a token authentication as a binary request (request code, process id, token) under the
 * auth timeout, marked secure, and resolves with the reply bytes decoded as a String.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.io.IO;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.link.BinReqs;

import java.io.IOException;

public class AuthWithTokenBin extends AbstractPromiseRequest<String> {
	public AuthWithTokenBin(SOAContextImpl ctx, int sid, String token) throws IOException {
		super(ctx, sid, serialize(ctx.getProcessId(), token));
		setTimeout(ctx.getAuthTimeout());
		this.secure = true;
	}

	private static byte[] serialize(String pid, String token) throws IOException {
		ByteArrayOutputStream3 res = new ByteArrayOutputStream3(256);
		res.write(BinReqs.AUTH_WITH_TOKEN);
		IO.writeWord(res, pid);
		IO.writeWord(res, token);
		return res.toByteArray();
	}

	@Override
	protected String readValue(byte[] msg, int off, int len) throws IOException {
		// Decodes with the platform default charset.
		return new String(msg, off, len);
	}
}
