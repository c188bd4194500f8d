package com.dorsavia.ibus.srv;

import java.util.Map;

/**
 * Interface for references to bus clients.
 */
public interface ClientRef
{
    /** Gets the client ID. */
    int getId();
    
    /** Gets the data that the client has declared in its login message. */
    Object getClientData(String key);

    /** Gets the IP address of the client's origin. */
    String getIP();

    /** Gets the network (server) name. */
    String getHost();

    /** Disconnects the client. */
    void close();
    
    /** Kill the client and its connections. */
    void kill();

    /**
     * Gets the data the client declared in its login session.
     */
    Map<String,Object> getLoginData();

    /** Sets the name declared for this client. */
    void setLogName(String name);
}
