package com.dorsavia.ibus;

import com.dorsavia.util.PropertyInfo;

/**
 * PropertyInfo identifier for {@link IBusClient}
 *
 */
public interface ClientInfo extends CltPI {

    /**
     * Alias of {@link #NAME}
     */
    PropertyInfo CON_NAME = NAME;

    /**
     * Alias of {@link #TCP_NO_DELAY}
     */
    PropertyInfo TCP_NODELAY = TCP_NO_DELAY;

    /**
     * Alias of {@link #TCP_SEND_BUFFER_SIZE}
     */
    PropertyInfo TCP_SEND_BUFSIZE = TCP_SEND_BUFFER_SIZE;

    /**
     * Alias of {@link #TCP_RECV_BUFFER_SIZE}
     */
    PropertyInfo TCP_RECV_BUFSIZE = TCP_RECV_BUFFER_SIZE;
}
