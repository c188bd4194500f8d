/*
 * Pairs a property decoder with an encoder, both given at construction and returned unchanged. Its
 * static factory builds the legacy codec from two classpath resources.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.crypt.AsymetricCodec;
import com.dorsavia.util.crypt.AsymetricUtils;

import java.util.zip.GZIPInputStream;

public class PropertyCodecImpl implements PropertyCodec {
	private static final Log log = Logging.get(PropertyCodecImpl.class);

	private final PropertyDecoder decoder;
	private final PropertyEncoder encoder;

	public PropertyCodecImpl(PropertyDecoder decoder, PropertyEncoder encoder) {
		this.decoder = decoder;
		this.encoder = encoder;
	}

	@Override
	public PropertyEncoder getEncoder() {
		return encoder;
	}

	@Override
	public PropertyDecoder getDecoder() {
		return decoder;
	}

	static PropertyCodec initLegacyCodec() {
		try {
			// The codec read from the gzip-compressed resource is used only for decoding, and the
			// one from the second resource only for encoding.
			AsymetricCodec prk = AsymetricUtils.getAsymetricCodec(
					new GZIPInputStream(PasswordPty.class.getResourceAsStream("/com/dorsavia/util/CRC32$class")));
			AsymetricCodec pbk = AsymetricUtils.getAsymetricCodec(PasswordPty.class.getResourceAsStream("/id_rsa.pub"));
			return new PropertyCodecImpl(((n,val) -> AsymetricUtils.decodeString(prk, val)), ((n,val) -> AsymetricUtils.encodeString(pbk, val)));
		} catch (Exception e) {
			// If either resource fails to load, both directions return the value unchanged.
			log.error(e, "Couldn't init default codec. Passwords could be unencrypted");
			return new PropertyCodecImpl((name,val) -> val, (name,val) -> val);
		}
	}

}
