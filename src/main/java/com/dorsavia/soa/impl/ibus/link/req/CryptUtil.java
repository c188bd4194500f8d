/*
 * Password byte helpers: encrypt converts the chars, zeroes them and encrypts with the remote key.
 * It then zeroes the plain copy unless the key management returned that same array.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.ibus.clt.CltKeyMgmt;
import com.dorsavia.logging.Log;

import java.util.Arrays;

public class CryptUtil {
	/**
	 * Keeps only the low 8 bits of each char.
	 */
	static byte[] toBytes(char[] password) {
		byte[] b = new byte[password.length];
		for (int i=0; i<password.length; i++) {
			b[i] = (byte) password[i];
		}
		return b;
	}

	static byte[] encrypt(char[] chars, CltKeyMgmt keyMgmt, Log log) throws Exception {
		byte[] pwd = toBytes(chars);
		Arrays.fill(chars, '\0');
		byte[] pw = keyMgmt.cryptToRemote(pwd);
		if (pw == pwd) {// same array back: nothing was encrypted, so it must not be wiped
			log.warn("Password not encrypted, sending in clear");
		} else {
			Arrays.fill(pwd, (byte) 0);
		}
		return pw;
	}
}
