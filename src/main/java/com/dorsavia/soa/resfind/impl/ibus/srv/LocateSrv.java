/*
 * Server-side handler registered under the "locate" request name. The JsonServerPromise base
 * decodes each request into a ResourceQuery with JsonUtils.MAPPER and calls handle, which forwards
 * it to the ResourceFinder's locate. The promised ResourceInfo is then written back to the client
 * as JSON.
 */
package com.dorsavia.soa.resfind.impl.ibus.srv;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.impl.ibus.util.JsonServerPromise;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.ResourceQuery;
import com.dorsavia.soa.resfind.impl.ResourceInfoImpl;
import com.dorsavia.soa.resfind.impl.ibus.RFConst;

/** IBUS promise based handler on the server side which provides
 * {@link ResourceFinder#locate(ResourceQuery)} service.
 */
public class LocateSrv
        extends JsonServerPromise<ResourceFinder, ResourceQuery, ResourceInfo>
{
    // -------------------------------------------------
    //  Constructors
    // -------------------------------------------------

    public LocateSrv( RFFrontEnd fe, ResourceFinder finder )
    {
        super( fe, finder, RFConst.REQ_LOCATE, ResourceQuery.class, JsonUtils.MAPPER );
        // Writes the result with the properties of the concrete ResourceInfoImpl class rather than
        // those of the interface.
        responseWriter = mapper.writerFor( ResourceInfoImpl.class );
    }

    // -------------------------------------------------
    //  Overridden methods
    // -------------------------------------------------

    @Override
    protected Promise<ResourceInfo> handle(SessionContext sessionContext, ResourceQuery query)
    {
        // The session context is not used, so every client's query goes to the service unchanged.
        ResourceFinder rf = service;

        // Running the request
        return rf.locate( query );
    }
}
