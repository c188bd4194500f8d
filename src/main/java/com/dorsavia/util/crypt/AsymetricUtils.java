/*
 * Saves keys in a PEM-like text form (a header naming algorithm and type, a base64 body, then a
 * footer) and loads them back by matching that header with a regex built from the same format
 * string. The loader that reads the type from the header lets getAsymetricCodec return a
 * decode-only or encode-only codec. It also encrypts strings into a "{ALGO}base64" form, reverses
 * that form, and computes SHA-256 fingerprints.
 */
package com.dorsavia.util.crypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An utility for encoding/decoding messages with asymetric private/public keys
 * @autocat util.crypt
 */
public class AsymetricUtils {

	private static final String newline = System.getProperty("line.separator");
	/**
	 * The first %s is the key algorithm and the second the key type, e.g. "-----BEGIN RSA PUBLIC
	 * KEY-----".
	 */
	private static final String HEADER_FMT = "-----BEGIN %s %s KEY-----";
	private static final String FOOTER_FMT = "-----END %s %s KEY-----";

	public static KeyPair generateKeyPair(int keySize, String algo) 
			throws Exception {
		KeyPairGenerator kgen = KeyPairGenerator.getInstance(algo);
		// SHA1PRNG is requested by name, so this throws if no installed provider offers it.
		kgen.initialize(keySize, SecureRandom.getInstance("SHA1PRNG"));
		return kgen.generateKeyPair();
	}

	/**
	 * try-with-resources closes the FileWriter, which writes in the platform default charset.
	 */
	public static void savePrivateKey(Key key, File out) throws Exception {
		try (FileWriter fw = new FileWriter(out)){
			saveKey(key, fw, KeyType.PRIVATE);
		}
	}

	public static void savePublicKey(Key key, File out) throws Exception {
		try (FileWriter fw = new FileWriter(out)){
			saveKey(key, fw, KeyType.PUBLIC);
		}
	}

	public enum KeyType {
		PUBLIC, PRIVATE
	};
	


	public static void saveKey(Key key, Writer fw, KeyType type) throws Exception {

		// The key's interface must match the requested type, so a private key cannot be written
		// under a PUBLIC header, or the reverse.
		if (type == KeyType.PUBLIC && !(key instanceof PublicKey)) 
			throw new IllegalArgumentException("Invalid key: expected Public Key"); 
		if (type == KeyType.PRIVATE && !(key instanceof PrivateKey)) 
			throw new IllegalArgumentException("Invalid key: expected Private Key"); 

		// The body is MIME base64 in 76-character lines. The loaders read it back with X.509 specs
		// for public keys and PKCS#8 specs for private keys.
		String encoded = base64Encode(key.getEncoded());
		fw.write(String.format(HEADER_FMT, key.getAlgorithm(), type));
		fw.write(newline);
		fw.write(encoded);
		fw.write(newline);
		// No newline follows the footer; readers stop at the first line starting with "-----END",
		// so none is needed.
		fw.write(String.format(FOOTER_FMT, key.getAlgorithm(), type));   
	}

	public static PublicKey loadPublicKey(File keyFile) throws Exception {
		return loadPublicKey(new FileInputStream(keyFile));
	}

	public static PublicKey loadPublicKey(InputStream is) throws Exception {
		StringBuilder algorithm = new StringBuilder();
		// The algorithm captured from the header is appended to the builder and then names the
		// KeyFactory.
		byte[] encodedKey = loadKey(is, "PUBLIC", algorithm);
		return loadPublicKey(algorithm.toString(), encodedKey);

	}

	/**
	 * encodedKey must hold X.509 SubjectPublicKeyInfo bytes, the form X509EncodedKeySpec expects.
	 */
	public static PublicKey loadPublicKey(String algorithm, byte[] encodedKey) throws Exception {
		KeyFactory kf = KeyFactory.getInstance(algorithm.toString());
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedKey);

		return kf.generatePublic(keySpec);
	}

	public static PrivateKey loadPrivateKey(File keyFile) throws Exception {
		return loadPrivateKey(new FileInputStream(keyFile));
	}


	public static PrivateKey loadPrivateKey(InputStream is) throws Exception {

		StringBuilder algorithm = new StringBuilder();
		byte[] encodedKey = loadKey(is, "PRIVATE", algorithm);
		return loadPrivateKey(algorithm.toString(), encodedKey);

	}

	private static PrivateKey loadPrivateKey(String algorithm, byte[] encodedKey) throws Exception {
		KeyFactory kf = KeyFactory.getInstance(algorithm.toString());
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encodedKey);
		return kf.generatePrivate(keySpec);
	}

	private static byte[] loadKey(InputStream is, String type, StringBuilder algo) throws Exception {

		// The type is fixed literally and only the algorithm is captured. For type PUBLIC,
		// "-----BEGIN RSA PUBLIC KEY-----" matches and yields RSA, while a PRIVATE header makes
		// this throw IOException.
		Pattern pat = Pattern.compile(String.format(HEADER_FMT, "(\\w+)", type));
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String line = in.readLine();


		Matcher m = pat.matcher(line);
		if (!m.matches())
			throw new IOException("Invalid file type: should begin by "+pat.pattern());

		algo.append(m.group(1));

		StringBuilder sb = new StringBuilder();
		line = in.readLine();
		// Body lines are joined without separators until the footer or end of input, so a missing
		// footer is accepted.
		while(line != null && !line.startsWith("-----END")){
			sb.append(line);
			line = in.readLine();
		} 

		// The MIME decoder ignores characters outside the base64 alphabet, such as stray
		// whitespace.
		return base64Decode(sb.toString());

	}

	public static byte[] loadKey(File keyFile, 
			StringBuilder type, StringBuilder algo) throws Exception {
		return loadKey(new FileInputStream(keyFile), type, algo);
	}

	private static byte[] loadKey(InputStream is, 
			StringBuilder type, StringBuilder algo) throws Exception {

		// Both parts are captured, e.g. group 1 is RSA and group 2 is PRIVATE. Results are
		// appended, so callers pass empty builders.
		Pattern pat = Pattern.compile(String.format(HEADER_FMT, "(\\w+)", "(\\w+)"));
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		String line = in.readLine();
		Matcher m = pat.matcher(line);
		if (!m.matches())
			throw new IOException("Invalid file type: should begin by "+pat.pattern());

		algo.append(m.group(1));
		type.append(m.group(2));


		StringBuilder sb = new StringBuilder();
		line = in.readLine();
		while(line != null && !line.startsWith("-----END")){
			sb.append(line);
			line = in.readLine();
		} 
		return base64Decode(sb.toString());   	

	}

	public static String base64Encode(byte[] arr) { 
		return base64Encode(arr, true);
	}
	
	/**
	 * true gives MIME lines of 76 characters; false gives one unbroken line, which the inline
	 * "{ALGO}" string form uses.
	 */
	public static String base64Encode(byte[] arr, boolean newline) { 
		return Base64.encode(arr, newline); 
	}


	public static byte[] base64Decode(String b64) throws IOException { 
		return Base64.decode(b64.getBytes()); 
	}

	/*
	 * Facility function that gives a private or public codec depending of the key file type/header
	 */

	public static AsymetricCodec getAsymetricCodec(String keyFile) 
			throws Exception {
		return getAsymetricCodec(new FileInputStream(new File(keyFile)));
	}
	
	public static AsymetricCodec getAsymetricCodec(InputStream is) 
			throws Exception {

		StringBuilder type = new StringBuilder(); 
		StringBuilder algo = new StringBuilder(); 

		byte[] encodedKey = loadKey(is, type, algo);

		// The header type sets the codec direction. Any type other than PRIVATE or PUBLIC is
		// rejected after the key body has already been read.
		if ("PRIVATE".equals(type.toString()))
			return new AsymetricCodec(loadPrivateKey(algo.toString(), encodedKey), null);
		else if("PUBLIC".equals(type.toString()))
			return new AsymetricCodec(null, loadPublicKey(algo.toString(), encodedKey));
		else
			throw new IllegalArgumentException("Invalid key file: got type="+type.toString());

	}

	/*
	 * Facilities to encode/decode string 
	 */

	public static String encodeString(String pubKeyFile, String toEncode)
	throws Exception {
		return encodeString(new FileInputStream(new File(pubKeyFile)), toEncode);
	}

	public static String encodeString(InputStream pubKey, String toEncode)
	throws Exception {		
		PublicKey key = loadPublicKey(pubKey);
		AsymetricCodec codec = new AsymetricCodec(null, key);
		return encodeString(codec, toEncode);
	}

	public static String encodeString(AsymetricCodec codec, String toEncode) 
	throws Exception {
		String encoded = base64Encode(codec.encodeString(toEncode), false);
		StringBuilder b = new StringBuilder();
		// Produces e.g. "{RSA}" followed by single-line base64 of the ciphertext.
		b.append('{').append(codec.getAlgorithm()).append('}').append(encoded);
		return b.toString();
	}



	//get the name of the algo encoded, null if not encoded
	public static final Pattern CRYPTED_PATTERN = Pattern.compile("^\\{(\\w+)\\}(.*)$");
	/**
	 * Group 1 allows only word characters, and group 2 takes the rest of a single line. For
	 * example, "{RSA}abc" gives RSA, while a plain "secret" gives null, so isEncoded is false.
	 */
	public static String getAlgorithm(String encoded) {
		Matcher m = CRYPTED_PATTERN.matcher(encoded);
		if (m.matches())
		{
			return m.group(1);
		}
		return null;
	}

	public static boolean isEncoded(String encoded) {
		return getAlgorithm(encoded) != null;
	}




	public static String decodeString(String prvKeyFile, String toDecode)
	throws Exception {

		return decodeString(new FileInputStream(new File(prvKeyFile)), toDecode);
	}

	public static String decodeString(InputStream prvKey, String toDecode) 
	throws Exception {

		PrivateKey key = loadPrivateKey(prvKey);
		AsymetricCodec codec = new AsymetricCodec(key, null);
		return decodeString(codec, toDecode);
	}

	public static String decodeString(AsymetricCodec codec, String toDecode)
	throws Exception {

		// The prefix must name exactly this codec's algorithm. The payload starts after the
		// algorithm plus its two braces, e.g. at index 5 for RSA.
		if (!toDecode.startsWith('{'+codec.getAlgorithm()+'}'))
			throw new IllegalArgumentException("This "+codec.getAlgorithm()+" key cannot decode this string: "+toDecode);
		byte[] d = base64Decode(toDecode.substring(codec.getAlgorithm().length()+2));
		return codec.decodeString(d);
	}

	/**
	 * Returns SHA-256 digest fingerprint in Hex string.
	 */
	public static String getFingerPrint(byte[] key) throws Exception {
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		byte[] digest = d.digest(key);

		//transform into hex (and separate by ':'
		char[] hexa = new char[digest.length*2+digest.length];
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0x0f after the shift isolates the high nibble even for negative bytes.
			// toHexString gives lowercase, so byte -1 becomes "ff".
			hexa[3*i] = Integer.toHexString((digest[i] >> 4) & 0x0f).charAt(0);
			hexa[3*i+1] = Integer.toHexString(digest[i] & 0x0f).charAt(0);
			hexa[3*i+2] = ':';
		}

		return new String(hexa, 0, hexa.length-1);

	}

	
	

}
