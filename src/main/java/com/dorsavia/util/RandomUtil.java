/*
 * Hands out one random source: a SecureRandom by default, or ThreadLocalRandom when the
 * disableSecureRandom system property is true. Seed bytes come from the active source.
 */
package com.dorsavia.util;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public abstract class RandomUtil {
	private final static boolean DISABLE_SECURE_RANDOM = Boolean.getBoolean("disableSecureRandom");
	private static final Random RANDOM = DISABLE_SECURE_RANDOM ? ThreadLocalRandom.current() : new SecureRandom();

	protected RandomUtil() {
		throw new IllegalStateException("Utility class");
	}

	public static Random getRandom() {
		// Calls current() on each use, so every thread gets its own generator instead of the one
		// captured when the class loaded.
		return DISABLE_SECURE_RANDOM ? ThreadLocalRandom.current() : RANDOM;
	}

	public static byte[] generateSeed(int bytes) {
		if (RANDOM instanceof SecureRandom) {
			return ((SecureRandom)RANDOM).generateSeed(bytes);
		}
		final byte[] salt = new byte[bytes];
		getRandom().nextBytes(salt);
		return salt;
	}
}
