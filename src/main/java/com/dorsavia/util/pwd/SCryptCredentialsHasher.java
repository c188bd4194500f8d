package com.dorsavia.util.pwd;

import com.dorsavia.util.RandomUtil;
import com.lambdaworks.crypto.SCrypt;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

public class SCryptCredentialsHasher implements CredentialsHasher {
    private final Base64.Decoder decoder = Base64.getDecoder();
    private final Base64.Encoder encoder = Base64.getEncoder();

    private final int n;
    private final int r;
    private final int p;
    private final int dkLen;

    public static final String TAG = "$7$";

    public SCryptCredentialsHasher() {
        this(65536, 8, 1, 128);
    }

    /**
     * Creates hasher instance of SCrypt algorithm
     *
     * @param n     CPU/Memory cost parameter. Must be larger than 1, a power of 2 and less
     *              than {@code 2^(128 * r / 8)}.
     * @param r     the block size, must be >= 1.
     * @param p     Parallelization parameter. Must be a positive integer less than or equal to
     *              {@code Integer.MAX_VALUE / (128 * r * 8)}.
     * @param dkLen Intended length (in bytes) of the derived key
     */
    public SCryptCredentialsHasher(int n, int r, int p, int dkLen) {
        this.n = n;
        this.r = r;
        this.p = p;
        this.dkLen = dkLen;
    }

    @Override
    public String bytesToString(byte[] buf) {
        return encoder.encodeToString(buf);
    }

    @Override
    public byte[] stringToBytes(String s) {
        return decoder.decode(s);
    }

    @Override
    public String generateSalt() {
        return bytesToString(RandomUtil.generateSeed(16));
    }

    @Override
    public String hashCredentials(String login, String password, String salt) throws GeneralSecurityException {
        byte[] hash = SCrypt.scrypt(CredentialsHasher.toBytesAndErase(password.toCharArray()), stringToBytes(salt), n, r, p, dkLen);
        return bytesToString(hash);
    }

    /**
     * SCrypt algorithm for hashing password
     *
     * @param login    user (not used)
     * @param password chars to hash, UTF-8 encoded before hashing
     * @param salt     salt
     * @return hashed password string
     * @throws GeneralSecurityException on hashing failure
     */
    @Override
    public String hashCredentials(String login, char[] password, byte[] salt) throws GeneralSecurityException {
        String hash = bytesToString(getRawHash(login, password, salt));

        // Prepend a flag denoting which hash algorithm is used to generated this value
        // Flag is in the form {ALGO[$TAG$]}, for example "{ALGO[$7$]}"
        return CredentialsHasher.ALGO_PREFIX + TAG + "]}" + hash;
    }

    private byte[] getRawHash(String login, char[] password, byte[] salt) throws GeneralSecurityException {
        return SCrypt.scrypt(CredentialsHasher.toBytesAndErase(password), salt, n, r, p, dkLen);
    }

    @Override
    public boolean checkCredentials(char[] pass, String hashStr, String saltStr) throws Exception {
        // Gets salt from string
        byte[] registeredSalt = stringToBytes(saltStr);

        // Get hash from String
        byte[] registeredHash = stringToBytes(hashStr.substring(hashStr.indexOf('}') + 1));

        // Hash credentials with salt
        byte[] hash = getRawHash(null, pass, registeredSalt);

        // Compares salted hashes
        return Arrays.equals(hash, registeredHash);
    }
}
