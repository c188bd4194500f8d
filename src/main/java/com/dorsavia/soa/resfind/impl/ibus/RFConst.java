package com.dorsavia.soa.resfind.impl.ibus;

/** Names of service requests provided by resource-finder services
 * via IBUS.
 */
public interface RFConst
{
    /** Registration service protocol name */
    String REQ_PUBLISH = "publish";

    /** Subscription service protocol name */
    String REQ_SUBSCRIBE = "subscribe";

    /** Location/search service protocol name */
    String REQ_LOCATE = "locate";
}
