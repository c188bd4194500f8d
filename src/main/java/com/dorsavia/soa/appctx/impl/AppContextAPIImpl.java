/*
 * Deprecated AppContextAPI that reads the context held by SOAContext. Its setter only compares
 * against that context and warns on a mismatch.
 */
package com.dorsavia.soa.appctx.impl;

import com.dorsavia.Warning;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.appctx.AppContextAPI;
import com.dorsavia.util.appctx.AppContext;

@Deprecated
public class AppContextAPIImpl extends AbstractAPI<AppContextAPI> implements AppContextAPI {

    private static final Log log = Logging.get(AppContextAPIImpl.class);

    public AppContextAPIImpl(SOAContext ctx) {
        super(ctx, AppContextAPI.class);
    }

    @Override
    public synchronized void setAppContext(AppContext appContext) {
        // Identity comparison: passing the same instance again logs nothing, and a null context in
        // ctx never warns.
        if (ctx.getAppContext() != null
            && ctx.getAppContext() != appContext) {
            log.warn(new Warning("AppContext already set to another context"));
        }
    }

    @Override
    public synchronized AppContext getAppContext() {
        // The value always comes from ctx, whatever was passed to setAppContext.
        return ctx.getAppContext();
    }
}
