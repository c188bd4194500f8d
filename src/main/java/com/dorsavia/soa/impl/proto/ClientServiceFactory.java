/*
 * Declares a factory that builds client-side service objects for a URI, reconnects them with a
 * token, and exposes its parameters.
 */
package com.dorsavia.soa.impl.proto;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.SOAContext;

public interface ClientServiceFactory {
    SPClientService build(SOAContext context, Class<?> serviceType, String uri);
    Promise<Object> reconnect(SPClientService service, SOAContext context, ProcessInfo extraInfo, String uri, Config inParams, long token);
    Config getParameters();
}
