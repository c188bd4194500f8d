/*
 * Client side of the config service on the bus. Connecting builds a connection-data object from
 * the factory and signals readiness. After that, getConfig and updateProperty each hand their
 * request to a new per-call promise object, which serializes it, sends it to the matching peer and
 * decodes the reply. Both calls need a connected bus and throw IllegalStateException otherwise.
 * The public-key flag held here is read by the get-config request when it serializes.
 */
package com.dorsavia.soa.config.impl.ibus.clt;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ClientService;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.config.ConfigService;
import com.dorsavia.soa.config.ProcessConfig;
import com.dorsavia.soa.config.UpdatePropertyRequest;
import com.dorsavia.soa.config.UpdatePropertyResult;
import com.dorsavia.soa.config.impl.ibus.CSConst;
import com.dorsavia.soa.config.impl.ibus.clt.req.GetConfigPromise;
import com.dorsavia.soa.config.impl.ibus.clt.req.UpdatePropertyClt;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;

public class CSClient extends ClientService<ConfigService> implements IbusClientService<ConfigService>, ConfigService, CSConst {

    protected static final Log log = Logging.get(CSClient.class);

    private CSCnxData cnxData;
    /**
     * Sent with each get-config request. It defaults to true, which asks the server to encode
     * passwords with the peer session's asymmetric codec, when one exists, instead of the legacy
     * codec.
     */
    private boolean usePublicKey = true;

    public CSClient(SOAContext ctx, String name) {
        super(ctx, ConfigService.class, name);
    }

    @Override
    public void connect(AbstractIbusServiceFactory factory) {
        // cnxData is assigned before fireReady, so that calls made once the client reports ready
        // pass the null check in getConfig and updateProperty.
        cnxData = new CSCnxData(factory);
        fireReady();
    }

    @Override
    public CSCnxData getConnection() {
        return cnxData;
    }

    /**
     * @see CSConst
     */
    @Override
    public Promise<ProcessConfig> getConfig(final String psId, Config variables) {
        // The bus connection is checked at each call rather than once at connect, so a bus that
        // has dropped makes the call throw instead of sending.
        if (cnxData != null && cnxData.bus.isConnected()) {
            return new GetConfigPromise(this, variables).exec(psId);
        } else {
            throw new IllegalStateException("Not connected");
        }
    }

    /**
     * @see CSConst
     */
    @Override
    public Promise<UpdatePropertyResult> updateProperty(UpdatePropertyRequest req) {
        if (cnxData != null && cnxData.bus.isConnected()) {
            return new UpdatePropertyClt(this).exec(req);
        } else {
            throw new IllegalStateException("Not connected");
        }
    }

    public boolean isUsePublicKey() {
        return usePublicKey;
    }

    public void setUsePublicKey(boolean usePublicKey) {
        this.usePublicKey = usePublicKey;
    }
}
