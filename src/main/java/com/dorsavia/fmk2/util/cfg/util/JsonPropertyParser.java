/*
 * Jackson deserializer that reads a JSON property description into a Config named "property"
 * through JsonConfigParser, then has PtyBuilder build the Property from that Config.
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PtyBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;

public class JsonPropertyParser extends AbstractJsonParser<Property> {

	private static final Log log = Logging.get(JsonPropertyParser.class);

	public JsonPropertyParser() {
		super(Property.class);
	}

	@Override
	public Property deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
		return parseProperty(jp);
	}

	private Property parseProperty(JsonParser jp) {
		try {
			Config cfg = new JsonConfigParser().parseConfig("property", null, jp, false);
			return new PtyBuilder(cfg).get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
