package com.dorsavia.soa.impl.proto.ibus;

import com.dorsavia.soa.Service;
import com.dorsavia.soa.impl.ibus.util.AbstractConnectionData;
import com.dorsavia.soa.impl.proto.SPClientService;

/**
 * Additional methods to be implemented by services to function with the ClientServiceFactory class
 * based on libibus
 *
 * @see AbstractIbusServiceFactory
 */
public interface IbusClientService<T extends Service<T>> extends SPClientService<T> {

  /**
   * Called on reconnect to a server, not the first connection but a reconnection
   */
  void connect(AbstractIbusServiceFactory factory);

  /**
   * @return a {@link AbstractConnectionData} assiocated with the running connection,
   */
  AbstractConnectionData getConnection();

  /**
   * Called by the Connector for dispatching data to the client service without using a DataHandler instance.
   * Default implementation should never be called to avoid having to implement it for all services.
   */
  default void onData(byte[] buf, int off, int len) throws Exception {
    // Only logs to stderr, so data sent to a service that does not override this is dropped.
    System.err.println("onData() not implemented in " + getClass().getName());
  }

}
