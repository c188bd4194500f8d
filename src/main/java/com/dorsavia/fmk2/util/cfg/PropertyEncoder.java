package com.dorsavia.fmk2.util.cfg;

/**
 * If this throws, PasswordPty logs the error and stores the unencoded value.
 */
public interface PropertyEncoder {
	/**
	 * Encode a property
	 *
	 * @param propertyName The name of the property
	 * @param value The value to encode
	 * @return Will return the encoded value, or throw an Exception if encoding fails
	 */
	public String encode(String propertyName, String value) throws Exception ;
}
