package com.dorsavia.soa;

import com.dorsavia.fmk2.util.cfg.Config;

/**
 * A frontend for the SOA system, i.e. an adapter that connects a transport
 * mechanism with the SOAContext of the container.
 *
 * @see com.dorsavia.soa.SPService
 */
public interface ServiceFrontEnd extends FrontEndInfo {
  
  
  /**
   * Whether this is a default frontend.
   */
  boolean isDefault();
  
  /**
   * Initializes the service front end.
   * @param context
   * @throws java.lang.Exception throws an exception in case some preconditions are not met or other errors occur.
   */
  public void init(SOAContext context) throws Exception;

  /**
   * Returns the configuration used to instantiate this frontend.
   * @return the configuration used to instantiate this frontend. 
   */
  public Config getParameters();
  
  /**
   * Whether init(SOAContext) has completed for this front end.
   */
  boolean isInitialized();

  /**
   * Notification of a future service request.
   * @param requestId
   * @param serviceName
   * @param user 
   */
  public void onFutureServiceRequest(long requestId, String serviceName, User user);

  /**
   * Checks the given token.
   * @param ticket
   * @param token
   * @return the user for the given ticket and token
   */
  public User checkToken(long ticket, String token);

  /** 
   * Called on a new client connection.
   * @param sessionContext
   */
  void onClientConnection(SessionContext sessionContext);
}
