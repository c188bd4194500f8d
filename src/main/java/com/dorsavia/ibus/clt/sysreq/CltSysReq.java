/*
 * Byte codes for the client system request kinds, numbered one through seven.
 */
package com.dorsavia.ibus.clt.sysreq;

public interface CltSysReq
{
	byte OPEN_STREAM       = 1;
	byte CONT_STREAM       = 2;
	
	byte CLOSE_STREAM      = 3;
	byte STREAMED_RESPONSE = 4; 
	byte INVOKE_RPC        = 5;
	byte FREE_REF          = 6;
	byte PUBLISH_TO_PEER   = 7;
}
