/*
 * Rebuilds a BugReportProcess from JSON by reading the whole value as a Config and wrapping it in
 * BugReportProcessImpl. Every key in the JSON is kept, not only the ones the getters read.
 */
package com.dorsavia.agent.br;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.dorsavia.agent.br.spi.BugReportProcessImpl;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.IOException;

public class BugReportProcessDeserializer extends JsonDeserializer<BugReportProcess>
{
	@Override
	public BugReportProcess deserialize(JsonParser jp, DeserializationContext ctx) throws IOException 
	{
		return new BugReportProcessImpl(ctx.readValue(jp,Config.class));
	}
}
