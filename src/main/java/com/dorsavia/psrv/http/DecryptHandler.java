/*
 * Offers one POST route, limited to ADMIN, that decodes a posted "value" using the environment's
 * property codec decoder.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.PasswordPty;
import com.dorsavia.psrv.ProcessServer;

import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.util.Map;

public class DecryptHandler extends AbstractHandler {
	public DecryptHandler(ProcessServer srv) {
		super(srv);
	}

	@WithPermission("ADMIN")
	@Route("/api/decrypt")
	@Post
	@JSON
	public String decryptPassword() throws Exception {
		Map<String,Object> map = readMap();
		// The cast throws ClassCastException if "value" is not a string.
		String value = (String) map.get("value");
		return PasswordPty.decryptIfNeeded("password", value, env.getPropertyCodec().getDecoder());
	}
}
