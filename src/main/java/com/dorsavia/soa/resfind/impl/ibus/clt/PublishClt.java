/*
 * Sends a collection of ResourceInfo to the publish service as JSON and resolves a promise with
 * the returned PublishStatus. RFClient creates one per publish call.
 */
package com.dorsavia.soa.resfind.impl.ibus.clt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorsavia.soa.impl.ibus.util.JsonClientPromise;
import com.dorsavia.soa.resfind.PublishStatus;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.impl.json.RFJsonHelper;

import java.util.Collection;

/** Peer to
 * {@link com.dorsavia.soa.resfind.impl.ibus.srv.PublishSrv} service.
 */
public class PublishClt
        extends JsonClientPromise<RFCnxData, Collection<ResourceInfo>, PublishStatus>
{
    // -------------------------------------------------
    //  Constructors
    // -------------------------------------------------

    public PublishClt(RFClient clt)
    {
        super( clt, PublishStatus.class, RFJsonHelper.getMapper() );
        // The erased Collection class cannot carry the element type, so the writer gets it through
        // a TypeReference; the server reads the same payload back as a ResourceInfo array.
        requestWriter = mapper.writerFor( new TypeReference<Collection<ResourceInfo>>(){ } );
    }

    // -------------------------------------------------
    //  Overridden methods
    // -------------------------------------------------


    @Override
    protected int getPeerId(RFCnxData cnx)
    {
        // Resolved from the "publish" request name when the client connects.
        return cnx.registerId;
    }
}
