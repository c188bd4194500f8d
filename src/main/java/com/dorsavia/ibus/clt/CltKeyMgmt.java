/*
 * Manages the client side of the key exchange. create() reads the properties to choose between
 * disabled, lenient and pedantic modes and loads the local key pair. setRemoteInfo() or
 * setNoRemoteKey() then records what the server sent: its public key, a codec built on it, and a
 * session cookie decoded with the local codec. After that, cryptPwd() and cryptPasswords() prefix
 * the cookie to each password, encrypt the result to the server key and Base64-encode it. Remote
 * state is guarded by the instance lock, while the local pair and codec are fixed at construction.
 */
package com.dorsavia.ibus.clt;

import com.dorsavia.ibus.CltPI;
import com.dorsavia.ibus.SysProps;
import com.dorsavia.ibus.util.KeyMgmt;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ArrayUtils;
import com.dorsavia.util.Compare;
import com.dorsavia.util.Empty;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.crypt.AsymetricCodec;
import com.dorsavia.util.crypt.AsymetricUtils;
import com.dorsavia.util.crypt.Base64;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Implementation of security for a client.
 * 
 */
public class CltKeyMgmt implements CltPI {
	private final static Log log = Logging.get(CltKeyMgmt.class);
	/**
	 * Matches keys ending in "passw...d", in any case, optionally preceded by word characters and
	 * dots: "db.password" and "Passwd" match, while "password2" and "passwordHint" do not.
	 */
	private final static Pattern PASSWORD = Pattern.compile("^[\\w.]*passw\\w*d$", Pattern.CASE_INSENSITIVE);
	private final static String ENCODING = "UTF-8"; // client encodes data in this
	private final KeyPair myPair;
	private PublicKey remote;
	private AsymetricCodec remoteCodec;
	private byte[] sessionCookie;
	/**
	 * Only one of two conditions: isEnabled() also needs a codec, so an instance built without a
	 * key pair stays disabled whatever this flag says.
	 */
	private boolean useEncryption = true;
	private final AsymetricCodec codec;
	/**
	 * When true, a server without a key makes setNoRemoteKey() throw instead of only warning.
	 */
	private final boolean pedantic;

	public static CltKeyMgmt create(Properties info) {
		if (info == null) {
			info = new Properties();
		}
		String name = info.getProperty("name", "(no name given)");
		String mode = KEY_ENABLE.getString(info);
		// The system property applies only when the client property is absent. For example, with
		// no client setting and the property true, mode becomes "false" and encryption is turned
		// off.
		if (!KEY_ENABLE.isSet(info) && SysProps.IBUS_CLIENT_KEY_DISABLE.getBoolean() && !"false".equalsIgnoreCase(mode)) {
			mode = "false";
		}
		if ("false".equalsIgnoreCase(mode)) {
			log.info("As per configuration, disable encryption management in client %s", name);
			return new CltKeyMgmt();
		}
		// Only "true" makes the client pedantic; any other value besides "false" gives lenient
		// mode with keys loaded.
		boolean pedantic = "true".equalsIgnoreCase(mode);
		File pub = KEY_PUBLIC_KEY_FILE.getFile(info);
		File prv = KEY_PRIVATE_KEY_FILE.getFile(info);
		try {
			// Key loading failures are rethrown unchecked, so create() declares no checked
			// exceptions.
			KeyPair pair = new KeyMgmt(log).getKeyPair(info, pub, prv);
			return new CltKeyMgmt(pedantic, pair);
		} catch (Exception e) {
			throw ExceptionUtils.asRuntime(e);
		}
	}

	/**
	 * Create an instance where encryption is disabled.
	 * 
	 * @return a disabled implementation.
	 */
	public static CltKeyMgmt createDisabled() {
		return new CltKeyMgmt();
	}

	/**
	 * Create an instance where encryption is disabled.
	 * 
	 */
	protected CltKeyMgmt() {
		// Without a key pair there is no codec, so isEnabled() is false and the pedantic flag is
		// never reached in setNoRemoteKey().
		this(true, (KeyPair) null);
	}

	protected CltKeyMgmt(boolean pedantic, PublicKey pub, PrivateKey prv) {
		this(pedantic, new KeyPair(pub, prv));
	}
	
	protected CltKeyMgmt(boolean pedantic, KeyPair pair) {
		if (pair == null) {
			myPair = null;
			codec = null;
		} else {
			myPair = pair;
			codec = new AsymetricCodec(myPair.getPrivate(), myPair.getPublic());			
		}
		this.pedantic = pedantic;
	}

	/**
	 * Enable / disable encryption.
	 * 
	 * @param b
	 *            true to enable, false to disable.
	 * @return if status has changed, false if still the same.
	 */
	public boolean enableEncryption(boolean b) {
		// Compares the previous effective state, which also depends on the codec, with the
		// requested flag.
		boolean isEnabled = isEnabled();
		useEncryption = b;
		return isEnabled != b;
	}

	/** {@inheritDoc} */
	public boolean isEnabled() {
		return useEncryption && codec != null;
	}

	/**
	 * Get algorithm used for local key.
	 * 
	 * @return algorithm, or <code>null</code> if key management if disabled.
	 */
	public String getAlgorithm() {
		if (!isEnabled()) return null;
		return myPair.getPublic().getAlgorithm();
	}

	/** {@inheritDoc} */
	public PublicKey getPublicKey() {
		if (!isEnabled()) return null;
		return myPair.getPublic();
	}

	/** {@inheritDoc} */
	public AsymetricCodec getCodec() {
		return codec;
	}

	/** {@inheritDoc} */
	public synchronized boolean isRemoteEnabled() {
		return remote != null;
	}

	/** {@inheritDoc} */
	public synchronized String getRemoteAlgorithm() {
		return remote == null ? null : remote.getAlgorithm();
	}

	/** {@inheritDoc} */
	public synchronized PublicKey getRemoteKey() {
		return remote;
	}

	/** {@inheritDoc} */
	public synchronized void setNoRemoteKey() {
		remote = null;
		remoteCodec = null;
		sessionCookie = null;
		// Throws only when local encryption is enabled and the client is pedantic; otherwise it
		// warns or logs at debug level.
		if (isEnabled()) {
			String msg1 = "Server has no support for password encryption. ";
			String msg2 = "You may explicitly disable encryption in client using '" + KEY_ENABLE.getName()
				+ "' property to ";
			if (pedantic) {
				throw new RuntimeException(msg1 + msg2 + "be able to connect anyway.");
			} else {
				log.warn(msg1 + "Password will be sent in clear. " + msg2 + "make this warning disappear.");
			}
		} else {
			if (log.isDebugEnabled()) log.debug("Server did not send any encryption data.");
		}		
	}

	/** {@inheritDoc} */
	public synchronized void setRemoteInfo(Map<String, Object> map) throws Exception {
		String algorithm = (String) map.get("crypt.pubkey.algo");
		byte[] skey = (byte[]) map.get("crypt.pubkey");
		byte[] salt = (byte[]) map.get("crypt.cookie");

		// All three fields are needed. If one is missing, an enabled client fails with an
		// IOException, while a disabled one only warns and keeps its previous remote state.
		if (algorithm == null || skey == null || salt == null) {
			if (isEnabled())
				throw new IOException("Error in data received from server: missing public key information.");
			else
				log.warn("Error in data received from server: missing public key information.");
			return;
		}
		if (!isEnabled()) {
			log.info("Server gave us a public key, but encryption is disabled. Ignoring.");
			return;
		}
		// Both flags are computed before remote is overwritten, so they compare the old key with
		// the new one: changed logs a new key, hadOne stops a repeat log for the same key.
		boolean changed = remote != null && (!Compare.equals(remote.getAlgorithm(), algorithm) || !Arrays.equals(remote.getEncoded(), skey));
		boolean hadOne = remote != null;
		remote = AsymetricUtils.loadPublicKey(algorithm, skey);
		remoteCodec = new AsymetricCodec(null, remote);
		// The server's cookie arrives encrypted to our public key and is decoded with the local
		// codec.
		sessionCookie = codec.decode(salt);
		if (changed)
			log.info("Server exposes a new %s keys: %s", remote.getAlgorithm(), AsymetricUtils.getFingerPrint(skey));
		else if (!hadOne) {
			log.info("Server exposes a %s key: %s", remote.getAlgorithm(), AsymetricUtils.getFingerPrint(skey));
		}
	}

	/** {@inheritDoc} */
	public synchronized byte[] cryptToRemote(byte[] data) throws Exception {
		// With no remote key recorded, the bytes are returned unencrypted.
		if (remoteCodec == null) return data; // no encryption
		return remoteCodec.encode(data);
	}

	/** {@inheritDoc} */
	public byte[] cryptToRemote(String s) throws Exception {
		return cryptToRemote(s.getBytes(ENCODING));
	}

	/** {@inheritDoc} */
	public String cryptPwd(String password) throws Exception {
		// User session cookie, user's password
		byte[] toc = ArrayUtils.addAll(sessionCookie, password.getBytes(ENCODING));
		// Cookie bytes come first, then the UTF-8 password bytes. The whole is encrypted to the
		// server key and Base64-encoded, or only encoded when no remote key is known.
		return Base64.encode(cryptToRemote(toc), false);
	}

	/** {@inheritDoc} */
	public byte[] decryptFromRemote(byte[] data) throws Exception {
		// When disabled, data is returned as is, whereas decryptString returns null in the same
		// case.
		if (!isEnabled()) return data;
		return codec.decode(data);
	}

	/** {@inheritDoc} */
	public String decryptString(byte[] data) throws Exception {
		if (!isEnabled()) return null;
		return codec.decodeString(data, ENCODING);
	}

	/** {@inheritDoc} */
	public void cryptPasswords(Map<String, Object> map) {
		if (!isEnabled()) return;
		// Iterates over a snapshot of the keys, so replacing values inside the loop cannot disturb
		// it.
		for(Object key: map.keySet().toArray(Empty.OBJECT_ARRAY)) {
			if (key instanceof String) {
				String k = (String)key;
				if (PASSWORD.matcher(k).matches()) {
					Object val = map.get(key);
					// Non-String values under a matching key are left untouched.
					if (val instanceof String) {
						try {
							map.put(k, cryptPwd((String)val));
						} catch(Exception e) {
							log.error(e, "Unable to crypt password '%s': %s", k, e.getMessage());
							if (log.isDebugEnabled()) log.debug("Unable to crypt password '%s'", val);
							// One failure aborts the whole call, and passwords already replaced
							// earlier in the loop stay encrypted in the map.
							throw ExceptionUtils.asRuntime(e);
						}
					}
				}
			}
		}
	}
}
