/*
 * Process lifecycle states, each flagged as running and/or error. starting, up and stopping count
 * as running. crashed and error count as errors.
 */
package com.dorsavia.agent;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public enum EProcessStatus
{
	starting(true, false),
	
	up(true, false),
	
	down(false, false),
	
	stopped(false, false),

	crashed(false, true),
	
	error(false, true),
	
	unknown(false, false),
	
	stopping(true, false);
	
	private final boolean running;
	private final boolean hasError;
	
	private EProcessStatus(boolean running, boolean hasError)
	{
		this.running = running;
		this.hasError = hasError;
	}
	
	public boolean isRunning()
	{
		return running;
	}

    public boolean hasError()
    {
        return hasError;
    }
    
    /**
     * Anything that is not a String, including null, gives unknown. A String that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    public static EProcessStatus from(Object name)
    {
    	if (name instanceof String)
    		return valueOf((String)name);
    	return unknown;
    }

	public static class D extends JsonDeserializer<EProcessStatus>
	{
	    @Override
	    public EProcessStatus deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
	    {
	    	// A JSON null gives a null string here, so it maps to unknown.
	    	return from(jp.getValueAsString());
	    }
	}
}
