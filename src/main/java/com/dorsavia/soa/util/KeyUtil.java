package com.dorsavia.soa.util;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.PropertyCodecImpl;
import com.dorsavia.fmk2.util.cfg.TextPty;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.IndentUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.crypt.AsymetricCodec;
import com.dorsavia.util.crypt.AsymetricUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Functions supporting key encoded/decode.
 *
 * @see AsymetricUtils#decodeString(AsymetricCodec, String)
 * @see AsymetricUtils#encodeString(AsymetricCodec, String)
 */
public class KeyUtil {
	private static final Log log = Logging.get(KeyUtil.class);
	/**
	 * Property names under which the key texts are stored in the "keys" config.
	 */
	interface K {
		TextPty PRIVATE_KEY = P.p("privateKey").text();
		TextPty PUBLIC_KEY = P.p("publicKey").text();
	}

	/**
	 * Creates a random {@link Config keys.xml} config file using RSA 2048
	 *
	 * @param keyFile a destination file
	 */
	public static void createDefaultKeys(File keyFile) {
		try {
			generateKeyPair().saveAsXml(keyFile);
		} catch (Exception e) {
			// Failures are only logged; the caller gets no exception and the file may not be
			// written.
			log.error(e);
		}
	}


	/**
	 * Generate a key pair (2048 RSA) in a config object.
	 *
	 * @return a config holding the private and public keys
	 */
	public static Config generateKeyPair() throws Exception {
		KeyPair pair = AsymetricUtils.generateKeyPair(2048, "RSA");
		Config cfg = Configs.create();
		cfg.setName("keys");
		StringWriter w1 = new StringWriter(2048);
		AsymetricUtils.saveKey(pair.getPrivate(), w1, AsymetricUtils.KeyType.PRIVATE);
		// The key text is wrapped in newlines; readKeyPair runs it through IndentUtil.dedent
		// before parsing.
		K.PRIVATE_KEY.set(cfg, "\n" + w1 + "\n");

		StringWriter w2 = new StringWriter(2048);
		AsymetricUtils.saveKey(pair.getPublic(), w2, AsymetricUtils.KeyType.PUBLIC);
		K.PUBLIC_KEY.set(cfg, "\n" + w2 + "\n");
		return cfg;
	}

	/**
	 * A codec provider that reads a key config (see {@link #createDefaultKeys(File)})
	 * and returns a codec that decodes with the private key and encodes with the public key.
	 *
	 * @param cfg a key config
	 * @return a property codec
	 * @throws Exception if the keys cannot be loaded
	 */
	public static PropertyCodec createCodec(Config cfg) throws Exception {
		KeyPair pair = readKeyPair(cfg);

		// Decoding uses only the private key and encoding only the public key, yet both must be
		// present because readKeyPair loads both.
		AsymetricCodec prk = new AsymetricCodec(pair.getPrivate(), null);
		AsymetricCodec pbk = new AsymetricCodec(null, pair.getPublic());
		// The first function decodes and the second encodes; the property name argument is
		// ignored.
		return new PropertyCodecImpl((n, value)  -> AsymetricUtils.decodeString(prk, value),
				(n, value) -> AsymetricUtils.encodeString(pbk, value));

	}

	/**
	 * Loader exceptions for either key propagate to the caller.
	 */
	public static KeyPair readKeyPair(Config cfg) throws Exception {

		PrivateKey privateKey = AsymetricUtils.loadPrivateKey(new ByteArrayInputStream(IndentUtil.dedent(K.PRIVATE_KEY.get(cfg)).getBytes()));
		PublicKey publicKey = AsymetricUtils.loadPublicKey(new ByteArrayInputStream(IndentUtil.dedent(K.PUBLIC_KEY.get(cfg)).getBytes()));
		// KeyPair takes the public key first.
		return new KeyPair(publicKey, privateKey);
	}
}
