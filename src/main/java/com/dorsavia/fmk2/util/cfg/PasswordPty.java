/*
 * Reads and writes secret string properties so that stored values are encrypted with the Config's
 * codec. Reads decrypt only values that look encoded, fall back to the legacy codec when decoding
 * fails, and return plain text unchanged. Writes encrypt non-empty plain values. A Config with no
 * encoder stores the value as given.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.crypt.AsymetricUtils;

public class PasswordPty extends AbstractProperty<String> {
	private static final Log log = Logging.get(PasswordPty.class);

	private static final PropertyEncoder LEGACY_ENCODER = PropertyCodec.LEGACY_CODEC.getEncoder();
	private static final PropertyEncoder NULL_ENCODER = (n,val) -> val; // Will simply return the value as is.
	private static final PropertyDecoder LEGACY_DECODER = PropertyCodec.LEGACY_CODEC.getDecoder();

	public PasswordPty(Config info) {
		super(PtyType.PASSWORD, info);
	}
	@Override
	public String get(Config cfg) {
		// A null cfg returns the default as it is, without decryption.
		if (cfg == null) return defaultValue;
		PropertyCodec c = cfg.getCodec();
		PropertyDecoder dec = c != null ? c.getDecoder() : null;
		// A Config without a codec or decoder uses the legacy decoder.
		if (dec == null) dec = PropertyCodec.LEGACY_CODEC.getDecoder();
		return decryptIfNeeded( getName(), cfg.get(this), dec);
	}

	public static String decryptIfNeeded(String name, String v, PropertyDecoder dec) {
		if (v != null && AsymetricUtils.isEncoded(v)) {
			try {
				return dec.decode(name, v);
			}
			catch(Exception e) {
				// Retries once with the legacy decoder; that second call uses LEGACY_DECODER
				// itself, so this branch is skipped and the recursion stops.
				if(dec != LEGACY_DECODER) {
					log.warn("Attempt to decode %s value with legacy decoder", name) ;
					return decryptIfNeeded(name, v, LEGACY_DECODER);
				}
				log.error(e, "The property \"%s\" cannot be decrypted. Maybe the decryption key is invalid. Decryption failed with error: %s", name, e);
				// If even the legacy decoder fails, the encoded text is returned as stored, not
				// null.
				return v;
			}
		}
		return v;
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public static String decryptIfNeeded(String name, String v) {
		return decryptIfNeeded(name, v, LEGACY_DECODER);
	}

	@Override
	public void set(Config cfg, String val) {
		PropertyCodec c = cfg.getCodec();
		PropertyEncoder enc = c != null ? c.getEncoder() : null;
		if(enc == null) enc = NULL_ENCODER;
		cfg.set(this, encryptIfNeeded( this.getName(), val, enc));
	}

	public static String encryptIfNeeded(String key, String val, PropertyEncoder encoder) {
		// Skips null, empty, already-encoded values and the literal ***HIDDEN***, so none of these
		// are encoded and re-saving a value never double-encrypts it.
		if (val != null && ! val.isEmpty() && ! AsymetricUtils.isEncoded(val)
				&& ! "***HIDDEN***".equals(val)) {

			try {
				return encoder.encode( key, val);
			}
			catch(Exception e) {
				log.error(e, "Encryption failed for key %s: %s",key, e);
				return val;
			}
		}
		return val;
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public static String encryptIfNeeded(String key, String val) {
		return encryptIfNeeded( key, val, LEGACY_ENCODER);
	}

	@Override
	public String fromString(String value) {
		// Does no decoding; only get(Config) decrypts.
		return value;
	}

}
