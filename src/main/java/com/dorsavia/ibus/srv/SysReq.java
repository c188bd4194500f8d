package com.dorsavia.ibus.srv;

/**
 * These are the server sys req numbers.
 */
public interface SysReq {

  /** Subscribe a peer to a topic */
  public static byte SUBSCRIBE_INT = 17;// int topic

  /** Unsubscribe a peer from a topic */
  public static byte UNSUBSCRIBE_INT = 18;// int topic

  /**
   * Unsubscribe a peer from a topic
   * 
   * @deprecated to be replaced with UNSUBSCRIBE_INT
   */
  @Deprecated
  public static byte UNSUBSCRIBE_STR = 19;// string

  /**
   * Subscribe a peer to a topic
   * 
   * @deprecated to be replaced with SUBSCRIBE_INT
   */
  @Deprecated
  public static byte SUBSCRIBE_STR = 20;// string

  /**
   * Subscribe to a list of topics response. The body consists of a sequence of
   * int.
   */
  @Deprecated
  public static byte SUBSCRIBE_RESPONSE = -20;

  /** Short update to acknowledge a new multicast latest index */
  public static final byte MULTICAST_ACK = 12;

  /** Request a retransmission on a multicast message */
  public static final byte MULTICAST_REREQUEST = 13;

  /** Broadcast a heartbeat */
  public static final byte HEARTBEAT = 14;

  /**
   * Request a snapshot of topics to register. The body contains a list of
   * strings
   */
  public static final byte GET_TOPICS = 15;

  /** No body, simply return the list of topics that needs to be saved */
  public static final byte GET_TOPIC = 16;

  /** Disconnect this client */
  public static final byte KICK = 21;
  
  /** Ping (fast response, no body, for heavily loaded servers) */
  public static final byte PING = 22;
  
  /** Pong (fast response, no body, for heavily loaded servers) */
  public static final byte PONG = 23;
  
  /** export remote service */
  public static final byte EXPORT_REMOTE = 24;
  
  /**
   * Request numbers in this interface share one byte space, 12 to 28 plus -20, so a new request
   * needs an unused value. These strings are the topic names used for RPC objects, their
   * disconnections and interfaces.
   */
  public static final String TOPIC_RPC = "__rpc_objects";
  public static final String TOPIC_RPC_DISCONNECTION = "__rpc_objects_disco";
  public static final String TOPIC_RPC_INTERFACE = "__rpc_interface";
  
  /** get all services provided for a given peer. This is called at rpc client startup */
  public static final byte GET_REMOTE_OBJS = 25;
  
  /** sync all rpc interfaces : called at rpc client startup and on server reconnection */
  public static final byte SYNC_RPCINFO = 26;
  
  /** sync all rpc interfaces after a reconnection */
  public static final byte SYNC_NEW_RPCINFO = 27;
  
  /**
   * request to subscribe all clients for a given namespace
   */
  public static final byte NAMESPACE_SUBSCRIBE = 28;

}
