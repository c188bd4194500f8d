package com.dorsavia.fmk2.util.cfg;

/**
 * For secure properties (see <code>PasswordPty</code>), this interface provides the decoder and encoder used to decrypt and encrypt property values.
 */
public interface PropertyCodec {
	/**
	 * Built once when the interface is initialised. If key loading fails, it is a pass-through
	 * codec and passwords are stored unencrypted.
	 */
	public static final PropertyCodec LEGACY_CODEC = PropertyCodecImpl.initLegacyCodec();

	public PropertyEncoder getEncoder();
	public PropertyDecoder getDecoder();
}
