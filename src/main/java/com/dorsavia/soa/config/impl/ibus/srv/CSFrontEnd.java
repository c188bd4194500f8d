/*
 * Server-side front end that exposes a ConfigService on the bus. It pairs the service with the
 * client factory class and, at init, creates the update-property and get-config request handlers.
 */
package com.dorsavia.soa.config.impl.ibus.srv;

import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.config.ConfigService;
import com.dorsavia.soa.config.impl.ibus.clt.ClientConfigServiceFactory;
import com.dorsavia.soa.config.impl.ibus.srv.req.GetConfigSrvLegacy;
import com.dorsavia.soa.config.impl.ibus.srv.req.UpdatePropertySrv;
import com.dorsavia.soa.impl.proto.ibus.IbusFrontEnd;
import com.dorsavia.soa.impl.proto.ibus.IbusGateway;

public class CSFrontEnd extends IbusFrontEnd<ConfigService> {

    public CSFrontEnd(ConfigService service) {
        super(service, ClientConfigServiceFactory.class);
    }

    @Override
    protected void init(SOAContext ctx, IbusGateway gw) {
        // The instances are not kept. GetConfigSrvLegacy stays reachable through the listener it
        // sets on its own bus client.
        new UpdatePropertySrv(this, service);
        new GetConfigSrvLegacy(this, service);
    }

}
