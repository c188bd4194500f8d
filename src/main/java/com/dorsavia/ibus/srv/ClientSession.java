package com.dorsavia.ibus.srv;

import com.dorsavia.ibus.methods.ReceiveMethods;

import java.io.Flushable;
import java.util.Map;

/**
 * Server-side view of one connected client: its ID, login data exchanged both ways, protocol
 * details and receive methods.
 */
public interface ClientSession extends ClientRef, Flushable, ReceiveMethods
{
	
    public void setId(int id);
    
    /**
     * Time the session was created. AbstractClientSession records it in milliseconds from
     * System.currentTimeMillis.
     */
    public long getCreationTime();
    
    /**
     * Sets the protocol "device" or declared "type of service" provided by the client session.
     */
    public void setIdentifier(String identifier);
    
    /**
     * Gets the protocol "device" or declared "type of service" provided by the client session.
     */
    public String getIdentifier();

	/**
	 * Sets the data the server will send to the client in its login response.
	 */
	public void setServerData(Map<String, Object> serverData);

	/**
	 * Gets the server login data.
	 */
	public Map<String, Object> getServerLoginData();
	
	/**
	 * Gets the server data specified in the Map.
	 */
	public Object getServerLoginData(String key);

	/**
	 * Tells the server that this client is logged after a successful attempt to log that was not done at the beginning.
	 */
	public void setLoggedOn();

	/**
	 * Indicates whether the corresponding connection is unicast.
	 */
	public boolean isUnicast();
	
	/**
	 * Indicates whether this client is a proxy or a normal client.
	 */
	public boolean isProxy();
	
	/**
	 * Gets the real client (or proxy client, it the client is a proxy) protocol version.
	 */
	public int getProtoVersion();
	
	/**
	 * Sends the server login response to the client.
	 *   
	 * @param serverLoginData
	 */
	public void sendLogonResponse(Map<String,Object> serverLoginData);

	/**
	 * Gets an opaque string provided by the client
	 */
	public String getServiceId();

	/**
	 * Sets an opaque string identifying the service logged by the client 
	 */
	public void setServiceId(String serviceId);
	
	/** Gets the number of byte sent to the client. Returns -1 if irrelevant */
	public long getBytesSent();

}
