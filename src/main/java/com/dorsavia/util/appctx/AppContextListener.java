package com.dorsavia.util.appctx;

import java.util.EventListener;

/**
 * Listener for the event of the registering of a typed named service.
 */
public interface AppContextListener extends EventListener {

  /**
   * name is null for unnamed services, and wrapper is the registered instance.
   */
  void onServiceRegistered(String className, String name, Object wrapper) throws Exception;

}
