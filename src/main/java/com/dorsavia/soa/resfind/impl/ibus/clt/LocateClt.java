/*
 * Client side of the locate request: the JsonClientPromise base sends a ResourceQuery as JSON and
 * resolves the promise with a ResourceInfo decoded by the shared resource-finder mapper. The peer
 * is chosen from the connection data's locate id.
 */
package com.dorsavia.soa.resfind.impl.ibus.clt;

import com.dorsavia.soa.impl.ibus.util.JsonClientPromise;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.ResourceQuery;
import com.dorsavia.soa.resfind.impl.json.RFJsonHelper;

/** Peer to
 * {@link com.dorsavia.soa.resfind.impl.ibus.srv.LocateSrv} service.
 */
public class LocateClt
        extends JsonClientPromise<RFCnxData, ResourceQuery, ResourceInfo>
{
    // -------------------------------------------------
    //  Constructors
    // -------------------------------------------------

    public LocateClt(RFClient clt)
    {
        // ResourceInfo.class tells the base class which type to decode the reply into.
        super( clt, ResourceInfo.class, RFJsonHelper.getMapper() );
    }

    // -------------------------------------------------
    //  Overridden methods
    // -------------------------------------------------

    @Override
    protected int getPeerId(RFCnxData cnx)
    {
        // Set by RFCnxData from the "locate" request name when the client connects.
        return cnx.locateId;
    }
}
