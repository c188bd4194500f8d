/*
 * Single hook that turns a given SOAContextImpl into a server.
 */
package com.dorsavia.soa.impl;

public interface MakeSOAServer {
	void makeServer(SOAContextImpl context) throws Exception;

}
