/*
 * Pairs a salt string with the hashed password string that the default hashCredentials overloads
 * build and return together.
 */
package com.dorsavia.util.pwd;

public class CredentialsHasherResult {
    private String salt;
    private String hashedPassword;

    public CredentialsHasherResult(String salt, String hashedPassword) {
        this.salt = salt;
        this.hashedPassword = hashedPassword;
    }

    public String getHashedPassword() { return hashedPassword; }

    public String getSalt() { return salt; }
}
