/*
 * Base for gateways identified by a name and bound to an SOA context. Subclasses decide how a
 * client process is invalidated, either for one service or for all of them.
 */
package com.dorsavia.soa.impl.proto;

import com.dorsavia.soa.SPService;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.util.Disposeable;

public abstract class ProcessGateway implements Disposeable
{
    /**
     * AbstractFrontEnd uses this as its fixed gateway id.
     */
    public static final String DEFAULT_GATEWAY = "DEFAULT";
    protected final String gatewayId;
    protected final SOAContextImpl context;

    public ProcessGateway(String pName, SOAContextImpl context) throws Exception{
        gatewayId = pName;
        this.context = context;
    }

    public abstract void invalidateClient(SPService<?> service, String processId);

    public abstract void invalidateClient(String processId);
}
