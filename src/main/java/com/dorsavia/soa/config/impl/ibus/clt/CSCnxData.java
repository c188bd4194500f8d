/*
 * Connection data for the config client. At construction it resolves, once, the peer ids for the
 * main get-config service and for the update-property request.
 */
package com.dorsavia.soa.config.impl.ibus.clt;

import com.dorsavia.soa.config.impl.ibus.CSConst;
import com.dorsavia.soa.impl.ibus.util.AbstractConnectionData;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;

public class CSCnxData extends AbstractConnectionData {

    public final int srvId;
    public final int updatePropertyId;

    public CSCnxData(AbstractIbusServiceFactory factory) {
        super(factory);
        srvId = factory.getServerId(CSConst.SRV_MAIN);
        updatePropertyId = factory.getServerId(CSConst.REQ_UPDATE_PROPERTY);
    }


}
