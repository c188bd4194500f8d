/*
 * Writes a BugReportProcess as the JSON of its backing Config, the reverse of
 * BugReportProcessDeserializer.
 */
package com.dorsavia.agent.br;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.dorsavia.agent.br.spi.BugReportProcessImpl;

import java.io.IOException;

public class BugReportProcessSerializer extends JsonSerializer<BugReportProcess>
{
	@Override
	public void serializeWithType(BugReportProcess value, JsonGenerator gen, SerializerProvider serializers,
			TypeSerializer typeSer) throws IOException 
	{
		// The type is recorded as an @class key inside the Config itself, and typeSer is not used.
		// The key is written into the Config returned by asConfig, so it stays there after
		// serializing.
		value.asConfig().set("@class", BugReportProcessImpl.class.getName());
		serialize(value, gen, serializers);
	}
	
	@Override
	public void serialize(BugReportProcess value, JsonGenerator gen, SerializerProvider serializers)
			throws IOException
	{
		gen.writeObject(value.asConfig());
	}
}
