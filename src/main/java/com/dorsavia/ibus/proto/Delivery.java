package com.dorsavia.ibus.proto;

public interface Delivery {
    int SYSTEM = 0;
    /** value to use when publishing **/
    int PUBLISH_INT = 1; 

    /** raw delivery */
    int PEER     = 3;
    /**
     * The low two bits hold the delivery kind (SYSTEM 0, PUBLISH_INT 1, PEER 3); flags sit above
     * them.
     */
    int MASK_DELIVERY = 3;

    /** bit flag: client system request */
    int FLAG_CLIENT_SYSTEM = 4; 

    /* some flags share the same bit; their meaning depends on the delivery type */
    /** bit flag: multicast */
    int FLAG_MULTICAST = 8;
    /** bit flag: rpc */
    int FLAG_RPC = 8; 
    /** bit flag: request */
    int FLAG_REQUEST     = 16;
    /** bit flag: chained delivery */
    int FLAG_CHAINED     = 16; 
    /** bit flag: exception */
    int FLAG_EXCEPTION   = 16;
    /** bit flag: response */
    int FLAG_RESPONSE    = 32; 
    /** bit flag: error */
    int FLAG_ERROR = 64; 

    /**
     * Flags are added together, e.g. PEER_EXCEPTION = 3+16+64+32 = 115, which still fits in a
     * signed byte.
     */
    byte PEER_REQUEST = Delivery.PEER + Delivery.FLAG_REQUEST;
    byte PEER_RESPONSE = Delivery.PEER + Delivery.FLAG_RESPONSE;
    byte PEER_ERROR_RESPONSE = Delivery.PEER + Delivery.FLAG_ERROR + Delivery.FLAG_RESPONSE;
    byte PEER_EXCEPTION = Delivery.PEER + Delivery.FLAG_EXCEPTION + Delivery.FLAG_ERROR + Delivery.FLAG_RESPONSE;
    
    byte SYSREQ = Delivery.SYSTEM + Delivery.FLAG_REQUEST;
    byte SYSTEM_RESPONSE = Delivery.SYSTEM + Delivery.FLAG_RESPONSE;
    byte CLT_SYSREQ = (byte)(Delivery.PEER + Delivery.FLAG_CLIENT_SYSTEM + Delivery.FLAG_REQUEST);
    
}
