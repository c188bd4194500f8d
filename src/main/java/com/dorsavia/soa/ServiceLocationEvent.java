/*
 * Describes one reported service instance and can turn it into a service lookup through the
 * context it carries.
 */
package com.dorsavia.soa;

import com.dorsavia.fmk2.util.Promise;

import java.util.Map;

public interface ServiceLocationEvent {
  public String getProcessId();
  public boolean isAlive();
  public String getServiceType();
  public String getInstanceName();
  public Map<String, String> getServiceMetaData();
  public SOAContext getContext();
  public FrontEndInfo[] getFrontEndInfo();
  
  @Deprecated
  public default <T extends Service<T>> Promise<T> queryService(SOAContext context) {
    return queryService();
  }
  

  @SuppressWarnings({"unchecked", "rawtypes"})
  public default <T extends Service<T>> Promise<T> queryService() {
    try {
      return (Promise<T>) getContext()
        .queryService((Class) Class.forName(getServiceType()), getInstanceName());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * 
   * @return an XML representation of this event.
   */
  public String toXML();
}
