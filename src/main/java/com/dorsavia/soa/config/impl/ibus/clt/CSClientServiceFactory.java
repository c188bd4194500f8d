/*
 * Bus service factory whose client implementation is CSClient.
 */
package com.dorsavia.soa.config.impl.ibus.clt;

import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;

public class CSClientServiceFactory extends AbstractIbusServiceFactory {

    public CSClientServiceFactory() {
        super(CSClient.class);
    }

}
