/*
 * Hashes credentials with one MessageDigest pass over the salt, login and password text, using
 * SHA-1 or SHA-256. Salts and digests are Base64 text, and stored hashes carry the algorithm name
 * and a colon in front, which isSupportedAlgo lets a caller recognise. The char-and-byte overload
 * and checkCredentials both go through getRawHash, so hashing and checking build the same input
 * string.
 */
package com.dorsavia.util.pwd;

import com.dorsavia.util.RandomUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LegacyCredentialsHasher implements CredentialsHasher {
    private static final String DUMMY_STRING = "DUMMY_STRING";

    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String SHA_1_ALGORITHM = "SHA-1";
    public static final String SHA_256_ALGORITHM = "SHA-256";

    /**
     * Only these two names pass isSupportedAlgo; the constructor itself accepts any digest name
     * that MessageDigest knows.
     */
    private static final Set<String> SUPPORTED_ALGOS = Collections.unmodifiableSet(
            Stream.of(SHA_1_ALGORITHM, SHA_256_ALGORITHM).collect(Collectors.toSet()));

    /**
     * One digest instance is reused for every hash; each digest() call resets it afterwards.
     */
    private MessageDigest digest;
    private String encoding;
    private String algorithm;

    private Base64.Encoder encoder = Base64.getEncoder();
    private Base64.Decoder decoder = Base64.getDecoder();

    public LegacyCredentialsHasher(String algorithm, String encoding) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        this.algorithm = algorithm;
        this.encoding = encoding;

        // Fails early on an unsupported encoding
        DUMMY_STRING.getBytes(encoding);

        // MessageDigest.getInstance throws NoSuchAlgorithmException for an unknown name, so a bad
        // algorithm fails at construction rather than at the first hash.
        this.digest = MessageDigest.getInstance(algorithm);
    }

    @Override
    public String generateSalt() throws Exception {
        // 32 bytes give a 44-character Base64 salt: every 3 bytes become 4 characters, and the
        // last 2 bytes fill one padded group.
        byte[] salt = RandomUtil.generateSeed(32);
        return new String(Base64.getEncoder().encode(salt), encoding);
    }

    @Override
    public String hashCredentials(String login, String password, String salt) throws Exception {
        byte[] hash = getRawHash(login, password, salt);

        // Encodes the password summary
        String hashedPassword = new String(encoder.encode(hash), encoding);
        // With SHA-256 the result is "SHA-256:" followed by 44 Base64 characters for the 32-byte
        // digest; SHA-1 gives 28 characters for its 20 bytes.
        return algorithm + ":" + hashedPassword;
    }

    /**
     * A null salt adds nothing to the input, and login and password are joined as text, so salt s,
     * login bob and password pw digest the encoded bytes of "sbobpw".
     */
    private byte[] getRawHash(String login, String password, String salt) throws UnsupportedEncodingException {
        // Concats salt, login & password
        String toHash = Objects.toString(salt, "") + login + password;

        // Returns digest sum
        return digest.digest(toHash.getBytes(encoding));
    }

    @Override
    public String hashCredentials(String login, char[] password, byte[] salt) throws Exception {
        // The salt bytes are turned back into Base64 text before hashing, so the default
        // hashCredentials(login, char[]) path, which decodes the generated salt, hashes the same
        // text the String overload would.
        return hashCredentials(login, new String(password), bytesToString(salt));
    }

    @Override
    public boolean checkCredentials(char[] pass, String hashStr, String saltStr) throws Exception {
        return checkCredentials(null, pass, hashStr, saltStr);
    }

    /**
     * Drops everything up to the first colon, or decodes the whole string when there is none since
     * indexOf gives -1, then recomputes the raw digest and compares the byte arrays; the login
     * must be the one used at hashing time for a match.
     */
    @Override
    public boolean checkCredentials(String login, char[] pass, String hashStr, String saltStr) throws Exception {
        // Get hash from string
        byte[] registeredHash = stringToBytes(hashStr.substring(hashStr.indexOf(":") + 1));
        // The login goes in as hashCredentials put it, so a hash made with it can match
        byte[] hash = getRawHash(login, new String(pass), saltStr);
        return Arrays.equals(hash, registeredHash);
    }

    @Override
    public String bytesToString(byte[] buf) throws UnsupportedEncodingException {
        return new String(encoder.encode(buf), encoding);
    }

    @Override
    public byte[] stringToBytes(String s) {
        // Expects plain Base64 text; the decoder throws IllegalArgumentException on any other
        // characters.
        return decoder.decode(s);
    }

    public static boolean isSupportedAlgo(String algo) {
        return SUPPORTED_ALGOS.contains(algo);
    }

    /**
     * Prints a SHA-1 hash for the arguments login, an optional password that defaults to the
     * login, and an optional salt that is generated when absent; any failure, including no
     * arguments, is printed as a stack trace.
     */
    public static void main(String[] args) {
        try {
            String login = args[0];
            String password = (args.length > 1) ? args[1] : login;
            String salt = (args.length > 2) ? args[2] : null;

            LegacyCredentialsHasher hasher = new LegacyCredentialsHasher(LegacyCredentialsHasher.SHA_1_ALGORITHM, DEFAULT_ENCODING);

            if (salt == null)
                salt = hasher.generateSalt();

            System.out.println("login=" + login + ", salt=" + salt + ", hash=" + hasher.hashCredentials(login, password, salt));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "LegacyCredentialsHasher[algo=" + algorithm + ", encoding=" + encoding + "]";
    }
}
