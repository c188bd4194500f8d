package com.dorsavia.soa.resfind.impl.ibus.srv;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;
import com.dorsavia.soa.resfind.PublishStatus;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.impl.ibus.RFConst;
import com.dorsavia.soa.resfind.impl.json.RFJsonHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Handles publish requests.
 */
public class PublishSrv
        extends JsonServerPromise<ResourceFinder, Collection<ResourceInfo>, PublishStatus>
{
    // -------------------------------------------------
    //  Constructors
    // -------------------------------------------------

    /**
     * Main constructor.
     * Registers this handle to the front end.
     *
     * @param fe front end on which this handler shall be registered
     * @param finder associated service
     */
    public PublishSrv(RFFrontEnd fe, ResourceFinder finder)
    {
        // The request type is null because reading is done by the array reader below and the
        // deserialize override.
        super( fe, finder, RFConst.REQ_PUBLISH, null, RFJsonHelper.getMapper() );
        // This is needed Jackson to read Collection<ResourceInfo>, i.e. a Java List
        requestReader = mapper.readerFor( ResourceInfo[].class );
        responseWriter = mapper.writerFor( PublishStatus.class );
    }

    // -------------------------------------------------
    //  Overridden methods
    // -------------------------------------------------

    @Override
    protected Collection<ResourceInfo> deserialize(byte[] data, int offset, int length)
            throws IOException
    {
        // Arrays.asList returns a fixed-size list over the array, so adding to or removing from it
        // throws. An empty JSON array gives an empty list.
        return Arrays.asList( requestReader.<ResourceInfo[]>readValue( data, offset, length) );
    }

    @Override
    protected Promise<PublishStatus> handle(SessionContext sessionContext, Collection<ResourceInfo> info)
    {
        // The cast holds because RFFrontEnd creates RFClientSession contexts. Resources are
        // recorded in the session only after register succeeds, so dispose unregisters only
        // accepted ones.
        RFClientSession clt = (RFClientSession)sessionContext;
        ResourceFinder rf = service;

        // Running the request
        return rf.register( info ).then( s -> clt.addAll(info) );
    }
}
