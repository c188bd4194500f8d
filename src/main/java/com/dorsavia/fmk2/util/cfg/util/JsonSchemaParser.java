/*
 * Jackson deserializer that builds a Schema tree from a JSON object. parse pulls tokens from the
 * shared JsonParser until the END_OBJECT that closes the current object. It hands each field name
 * to parseSchemaAttribute, which reads the value with the inherited read helpers and sets it on a
 * SchemaImpl. Nested schemas under "nodes" or "node" recurse through parseSchema on the same
 * parser. Entries of "properties" become Property objects through a Config and PtyBuilder. Unknown
 * field names and unexpected tokens are logged as warnings, and parsing continues.
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PtyBuilder;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;

public class JsonSchemaParser extends AbstractJsonParser<Schema> {

	private static final Log log = Logging.get(JsonSchemaParser.class);

	public JsonSchemaParser() {
		super(Schema.class);
	}

	@Override
	public Schema deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
		return parseSchema(jp);
	}

	public Schema parseSchema(JsonParser jp) throws IOException {
		SchemaImpl s = new SchemaImpl();
		parse(jp, s);
		return s;
	}

	private void parse(JsonParser jp, SchemaImpl s) throws IOException {
		// Nested values are consumed by the attribute readers, so the END_OBJECT reached here
		// closes this schema's own object. Any other non-field token is only logged.
		JsonToken tok = jp.nextToken();
		while (tok != JsonToken.END_OBJECT) {
			switch (tok) {
			case FIELD_NAME:
				parseSchemaAttribute(s, jp);
				break;
			default:
				log.warn(tok + " unexpected");
			}
			tok = jp.nextToken();
		}
	}

	private void parseSchemaAttribute(SchemaImpl s, JsonParser jp) throws IOException {
		switch (jp.getCurrentName()) {
		case "name":
			s.setName(readString(jp));
			break;
		case "label":
			s.setLabel(readString(jp));
			break;
		case "labelPlural":
			s.setLabelPlural(readString(jp));
			break;
		case "keyProperty":
			s.setKeyProperty(readString(jp));
			break;
		case "minCardinality":
			s.setMinCardinality(readInt(jp));
			break;
		case "maxCardinality":
			s.setMaxCardinality(readInt(jp));
			break;
		case "nodes": // both "nodes" and "node" are accepted
		case "node":
			// The lambda ignores its argument and reads each array element from the same jp, so
			// each element is parsed as a full child schema object.
			readArray(jp, j -> s.addNode(parseSchema(jp)));
			break;
		case "properties":
			// Each array element goes through the same Config-then-PtyBuilder route as
			// JsonPropertyParser.
			readArray(jp, j -> s.addProperty(parseProperty(jp)));
			break;
		case "mergeInParent":
			s.setMergeInParent(readBoolean(jp));
			break;
		case "enabledIf":
			s.setEnabledIf(readString(jp));
			break;
		case "category":
			s.setCategory(readString(jp));
			break;
		case "showTreeNodes":
			s.setShowTreeNodes(readBoolean(jp));
			break;
		case "showInParent":
			// The JSON string array is read as a list and then copied into the String[] the setter
			// takes.
			s.setShowInParent(readStringArray(jp).toArray(new String[0]));
			break;
		case "origin":
			s.setOrigin(readString(jp));
			break;
		default:
			log.warn("TODO: handle attribute %s in Schema", jp.getCurrentName());
		}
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
