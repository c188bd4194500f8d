package com.dorsavia.util.pwd;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * This interface deals with password hashing
 */
public interface CredentialsHasher {
    String ALGO_PREFIX = "{ALGO[";

    /**
     * Generate a random salt according to algorithm
     *
     * @return a string representation of the salt
     * @throws Exception
     */
    String generateSalt() throws Exception;

    /**
     * Hash login / password / salt
     *
     * @param login    user
     * @param password password
     * @param salt     salt
     * @return hashed password
     * @throws Exception
     */
    @Deprecated
    String hashCredentials(String login, String password, String salt) throws Exception;

    /**
     * Hash login / password / salt (recommended)
     *
     * @param login    user
     * @param password password array
     * @param salt     salt array
     * @return hashed password
     * @throws Exception
     */
    String hashCredentials(String login, char[] password, byte[] salt) throws Exception;

    boolean checkCredentials(char[] pass, String hashStr, String saltStr) throws Exception;

    /**
     * Check a password against a hash made with the given login; hashers that leave the login
     * out of the hash ignore it
     *
     * @param login the login the hash was made with
     * @param pass  password array
     * @param hashStr stored hash
     * @param saltStr stored salt
     * @return whether the password matches
     * @throws Exception
     */
    default boolean checkCredentials(String login, char[] pass, String hashStr, String saltStr) throws Exception {
        return checkCredentials(pass, hashStr, saltStr);
    }

    /**
     * Generate a salt and hash
     *
     * @param login:    user
     * @param password: pwd
     * @return a result holding the salt and the hash
     * @throws Exception
     */
    default CredentialsHasherResult hashCredentials(String login, String password) throws Exception {
        String salt = generateSalt();
        return new CredentialsHasherResult(salt, hashCredentials(login, password, salt));
    }

    /**
     * Generate a salt and hash (recommended)
     *
     * @param login:    user
     * @param password: pwd
     * @return a result holding the salt and the hash
     * @throws Exception
     */
    default CredentialsHasherResult hashCredentials(String login, char[] password) throws Exception {
        String salt = generateSalt();
        return new CredentialsHasherResult(salt, hashCredentials(login, password, stringToBytes(salt)));
    }

    /**
     * Convert bytes to a string
     *
     * @param buf
     * @return a string representation result
     * @throws Exception
     */
    String bytesToString(byte[] buf) throws Exception;

    /**
     * Convert string into byte array
     *
     * @param s
     * @return the byte array
     */
    byte[] stringToBytes(String s);

    /**
     * Returns an UTF-8-encoded byte array and (for security) erases the intermediate encoding buffer by 0
     *
     * @param chars the chars array to encode
     * @return the UTF-8-encoded byte array
     */
    static byte[] toBytesAndErase(char[] chars) {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(byteBuffer.array(), (byte) 0);

        return bytes;
    }
}
