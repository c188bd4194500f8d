package com.dorsavia.soa;

import com.dorsavia.fmk2.util.Promise;

import java.util.Map;

/**
 * A Service.
 */
public interface Service<T extends Service<T>>  {

  Class<T> getInterface();
  
  String getName();
  
  Map<String, String> getServiceMetaData();

  /**
   * Returns a promise that resolves once the service is ready.
   */
  Promise<T> onReady();
  
  boolean isReady();
  
  ServiceStatus getStatus();

  
  
  /**
   * Return the context this service is part of.
   */
  SOAContext getContext();


  public ServiceManager<T> getServiceManager();

  /**
   * 
   * @param cb is invoked whenever {@link ServiceStatus#READY} is declared.
   */
  public default void wheneverReady(Runnable cb){
    // The listener stays registered, so cb runs on every transition to READY, not only the first.
    // No handle is kept to remove it.
    getServiceManager().addListener(e -> {
      if (e.getStatus() == ServiceStatus.READY){
        cb.run();
      }
    });
  }
}
