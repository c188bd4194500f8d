package com.dorsavia.util.pwd;

public interface CredentialsHasherFactory {

    static CredentialsHasher getCredentialsHasher(String hash, String allowedChars) throws Exception {
        if (hash.contains(":")) {
            String algo = hash.split(":")[0];
            if (LegacyCredentialsHasher.isSupportedAlgo(algo)) {
                return new LegacyCredentialsHasher(algo, LegacyCredentialsHasher.DEFAULT_ENCODING);
            }
        }

        if (hash.startsWith(CredentialsHasher.ALGO_PREFIX)) {
            String algo = hash.substring(CredentialsHasher.ALGO_PREFIX.length(), hash.indexOf(']'));

            if (SCryptCredentialsHasher.TAG.equals(algo)) return new SCryptCredentialsHasher();
        }

        return new PBKDF2CredentialsHasher(allowedChars);
    }

    /**
     * Get of default CredentialsHasher
     *
     * @param forceLegacy force legacy (with PBKDF2) of default CredentialsHasher
     * @param allowedChars chars used by the PBKDF2 hasher to encode salts and hashes
     * @return the default CredentialsHasher
     * @throws Exception exception occur
     */
    static CredentialsHasher getDefaultCredentialsHasher(boolean forceLegacy, String allowedChars) throws Exception {
        if (forceLegacy) return new PBKDF2CredentialsHasher(allowedChars);
        return new SCryptCredentialsHasher();
    }
}
