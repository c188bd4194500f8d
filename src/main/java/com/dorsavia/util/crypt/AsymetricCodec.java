/*
 * Encrypts with the public key and decrypts with the private key, using a Cipher built from the
 * key's algorithm name on each call. A null key disables its direction: encode throws without a
 * public key, and decode throws without a private one. The algorithm check runs only when both
 * keys are given.
 */
package com.dorsavia.util.crypt;

import com.dorsavia.util.Python;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Basic encoding/decoding using asymetric private/public keys
 * @cat util.crypt
 *
 */
public class AsymetricCodec{

	private final PrivateKey prvKey;
	private final PublicKey pubKey;
	private final String algo;



	public AsymetricCodec(PrivateKey prvKey, PublicKey pubKey) {
		checkKeys(prvKey, pubKey);
		this.prvKey = prvKey;
		this.pubKey = pubKey;
		Key k = Python.or(prvKey, pubKey);
		this.algo = k.getAlgorithm();
	}	


	public AsymetricCodec(KeyStore ks, String prvKeyName, String pubKeyName) 
			throws Exception {
		// The private key is read with a null password; the public key comes from its certificate.
		this((PrivateKey)ks.getKey(prvKeyName, null),
				ks.getCertificate(pubKeyName) == null ? null : ks.getCertificate(pubKeyName).getPublicKey());
	}

	private void checkKeys(PrivateKey prvKey, PublicKey pubKey) {
		if (prvKey != null && pubKey != null)
			if (!prvKey.getAlgorithm().equals(pubKey.getAlgorithm()))
				throw new IllegalArgumentException("Keys haven't the same algorithm.");
	}


	/**
	 * Uses the platform default charset, so text round-trips only if both sides share that
	 * default; the overloads that take an encoding name avoid this.
	 */
	public String decodeString(byte[] encrypted) throws Exception { 
		return new String(decode(encrypted)); 
	}

	public String decodeString(byte[] encrypted, String encoding) throws Exception { 
		return new String(decode(encrypted), encoding); 
	}

	public byte[] encodeString(String clear) throws Exception { 
		return encode(clear.getBytes());
	}

	public byte[] encodeString(String clear, String encoding) throws Exception { 
		return encode(clear.getBytes(encoding));
	}

	public byte[] encode(byte[] data) throws Exception { 
		if (pubKey == null) 
			throw new IllegalStateException("Codec is in decode-only mode."); 		

		// A Cipher is obtained on every call, so none is kept between calls. The transformation is
		// only the algorithm name, e.g. "RSA", so mode and padding come from the provider's
		// defaults.
		Cipher cipher = Cipher.getInstance(pubKey.getAlgorithm());
		cipher.init(Cipher.ENCRYPT_MODE, pubKey);
		return cipher.doFinal(data); 
	}

	public byte[] decode(byte[] encrypted) throws Exception { 

		if (prvKey == null) 
			throw new IllegalStateException("Codec is in encode-only mode."); 


		Cipher cipher = Cipher.getInstance(prvKey.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, prvKey);
		return cipher.doFinal(encrypted); 
	}

	public String getAlgorithm() { 
		return algo; 
	}


	/**
	 * Self-check: a freshly generated 512-bit RSA pair must round-trip a sample string, or an
	 * exception is thrown.
	 */
	public static void main(String[] args) throws Exception {
		KeyPair pair = AsymetricUtils.generateKeyPair(512, "RSA");

		AsymetricCodec codec = new AsymetricCodec(pair.getPrivate(), pair.getPublic());
		String clear = "Georges Abitbol";
		if (!clear.equals(codec.decodeString(codec.encodeString(clear))))
			throw new Exception("Not properly decoded.");

	}


}
