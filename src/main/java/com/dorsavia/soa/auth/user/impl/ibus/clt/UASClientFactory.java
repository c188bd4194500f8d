/*
 * Service factory that registers UASClient as its client class and sets protocol version 2 from
 * UASConst.
 */
package com.dorsavia.soa.auth.user.impl.ibus.clt;

import com.dorsavia.soa.auth.user.impl.ibus.UASConst;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;

public class UASClientFactory extends AbstractIbusServiceFactory {

    public UASClientFactory() {
        super(UASClient.class);
        setProtocolVersion(UASConst.PROTOCOL_VERSION);
    }

}
