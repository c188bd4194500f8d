/*
 * Capability name strings; PING is the ping capability key.
 */
package com.dorsavia.ibus.clt.tcp;

public interface Caps 
{
	String PING = "ibus.cap.ping";
}
