package com.dorsavia.soa;

import com.dorsavia.util.Disposeable;

import java.util.Collection;

/**
 *
 * A Service plugin, defining a networked service and its frontends.
 */
public interface SPService<T extends Service<T>> extends Service<T>, Disposeable {


  /**
   * 
   * @return the access restrictions associated with the methods exposed by this 
   * service.
   */
  Collection<AccessRestriction> getAccessRestrictions();
  
  /**
   * Adds the front ends of this service plugin.
   */
  void addFrontEnds();
  
  /**
   * Sets the context of the service plugin.
   * @param context
   */
  @Deprecated 
  public void setContext(SOAContext context);

  /**
   * 
   * @return the set of frontends of this plugin.
   */
  public ServiceFrontEnd[] getFrontEnds();

  /**
   * Looks up one of getFrontEnds() by the given client factory.
   */
  public ServiceFrontEnd getFrontEndByClientFactory(String factory);
}
