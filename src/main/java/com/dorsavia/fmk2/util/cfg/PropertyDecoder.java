package com.dorsavia.fmk2.util.cfg;

/**
 * Must throw on failure; PasswordPty relies on the exception to retry with the legacy decoder.
 */
public interface PropertyDecoder {
	/**
	 * Decode a value for the property <code>propertyName</code>
	 *
	 * @param propertyName The name of the property
	 * @param value The value to decode
	 * @return Will return the decoded value, or throw an Exception if decoding fails
	 */
	public String decode(String propertyName, String value) throws Exception ;
}
