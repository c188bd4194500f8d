package com.dorsavia.soa;

import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.impl.proto.SPClientService;

/**
 * Every service explicitly requested from a client in the container is instantiated as a ClientService object
 *
 */
public abstract class ClientService<T extends Service<T>> extends AbstractService<T> implements SPClientService<T> {

    /**
     * Constructor requiring the current SOA context
     *
     * @param ctx         the context this process connected to
     * @param serviceName the service type name for this service
     */
    public ClientService(SOAContext ctx, Class<T> serviceInterface, String serviceName) {
        // Adds no client-specific state; construction is fully delegated to AbstractService with
        // the same context, interface and name.
        super(ctx, serviceInterface, serviceName);
    }

}
