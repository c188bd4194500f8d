package com.dorsavia.ibus.proto;

/** Constants for encryption */
public interface CryptConstants {
    int KEY_EXCHANGE = 1;
    
    /** key exchange algorithm name */
    String ALGORITHM     = "crypt.pubkey.algo";
    String PUBLIC_KEY    = "crypt.pubkey";
    String LOGIN_CRYPT_METHOD = "crypt.login.method";
    String COOKIE        = "crypt.cookie";
    
    /**
     * Possible values of the LOGIN_CRYPT_METHOD property.
     */
    public static interface CryptMethod {
        /** no encryption of login messages */
        String NONE = "disabled";
        /** encrypted password, base64 encoded */  
        String CRYPT_PASSWORD = "pwd.crypt.base64";
    }
}
