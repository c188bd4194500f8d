package com.dorsavia.ibus;

import java.security.KeyPair;

/**
 * 
 * <p>
 * This interface is used to retrieve the {@code KeyPair}s that will be transmitted via
 * the { @link KeyExchangeRequest}s received hence uses a different {@code KeyPair} for
 * each each session.
 * </p>
 */
public interface KeyProvider 
{
    /**
     * 
     * <p>
     * Returns the {@code KeyPair} that will be transmitted via the new
     * { @link KeyExchangeRequest}s received hence it uses a different
     * {@code KeyPair} for each each session.
     * </p>
     * 
     * @return a new {@code KeyPair}.
     */
    public KeyPair getKeyPair();
}
