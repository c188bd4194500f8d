/*
 * Derives password hashes with PBKDF2 over HMAC-SHA1 from the JCE SecretKeyFactory, and ignores
 * the login. Salts and hashes are turned to and from strings by an AsciiTranscoder built from the
 * optional allowed characters, and stored hashes carry no algorithm prefix. checkCredentials
 * decodes the stored salt and hash, re-derives with the same iteration count and key length and
 * compares the bytes, so both settings must equal those used when the hash was made.
 */
package com.dorsavia.util.pwd;

import com.dorsavia.util.RandomUtil;
import com.dorsavia.util.codec.AsciiTranscoder;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PBKDF2CredentialsHasher implements CredentialsHasher {

    private final int iterationCount;
    private final int keyLength;
    private final SecretKeyFactory secretKeyFactory;

    private final AsciiTranscoder codec;

    /**
     * The defaults are 65536 iterations and a 128-bit key; PBEKeySpec measures the length in bits,
     * so each hash is 16 bytes.
     */
    public PBKDF2CredentialsHasher() throws Exception {
        this(65536, 128, null);
    }

    public PBKDF2CredentialsHasher(String allowedChars) throws Exception {
        this(65536, 128, allowedChars);
    }


    /**
     * Create an Hasher object.
     *
     * @param iterationCount nb iterations
     * @param keyLength      length of the returned key
     * @param allowedChar    (nullable) chars used to encode salts and hashes as strings
     * @throws Exception occur
     */
    public PBKDF2CredentialsHasher(int iterationCount, int keyLength, String allowedChar) throws Exception {
        this.secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        this.iterationCount = iterationCount;
        this.keyLength = keyLength;
        // A null allowedChar selects the transcoder's no-argument form.
        codec = (allowedChar == null) ? new AsciiTranscoder() : new AsciiTranscoder(allowedChar);

    }

    /**
     * The String overload decodes the salt text with the same codec that generateSalt used to
     * encode it.
     */
    @Override
    public String hashCredentials(String login, String password, String salt) throws Exception {
        // Creates hash spec
        KeySpec spec = new PBEKeySpec(password.toCharArray(), stringToBytes(salt), iterationCount, keyLength);

        // Generates password hash
        return bytesToString(secretKeyFactory.generateSecret(spec).getEncoded());
    }

    @Override
    public String hashCredentials(String login, char[] password, byte[] salt) throws Exception {
        return bytesToString(getRawHash(login, password, salt));
    }

    private byte[] getRawHash(String login, char[] password, byte[] salt) throws InvalidKeySpecException {
        // Creates hash spec
        KeySpec spec = new PBEKeySpec(password, salt, iterationCount, keyLength);

        // Generates password hash
        return secretKeyFactory.generateSecret(spec).getEncoded();
    }

    @Override
    public boolean checkCredentials(char[] pass, String hashStr, String saltStr) throws Exception {
        // Gets salt from string
        byte[] registeredSalt = stringToBytes(saltStr);

        // Get hash from String
        byte[] registeredHash = stringToBytes(hashStr);

        // Hash credentials with salt
        byte[] hash = getRawHash(null, pass, registeredSalt);

        // Compares salted hashes
        return Arrays.equals(hash, registeredHash);
    }

    @Override
    public byte[] stringToBytes(String s) {
        // A null string decodes to an empty array instead of failing.
        if (s == null) return new byte[0];
        return codec.toBytes(s, 0, s.length());
    }

    @Override
    public String bytesToString(byte[] buf) {
        return codec.append(new StringBuilder(), buf, 0, buf.length).toString();
    }

    @Override
    public String generateSalt() {
        // Takes 16 seed bytes from RandomUtil and encodes them with the codec, so stringToBytes
        // can recover the same bytes.
        return bytesToString(RandomUtil.generateSeed(16));
    }
}
