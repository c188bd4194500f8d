/*
 * API facade on SOAContext for the application context; the static helpers fetch or create it
 * through getOrAddAPI.
 */
package com.dorsavia.soa.appctx;

import com.dorsavia.soa.API;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.util.appctx.AppContext;

public interface AppContextAPI extends API<AppContextAPI> {

    static AppContextAPI get(SOAContext ctx) {
        return ctx.getOrAddAPI(AppContextAPI.class);
    }

    void setAppContext(AppContext appContext);

    AppContext getAppContext();
    
    /**
     * Shortcut that resolves the API from ctx and then reads its context.
     */
    static AppContext getAppContext(SOAContext ctx) {
        return get(ctx).getAppContext();
    }
}
