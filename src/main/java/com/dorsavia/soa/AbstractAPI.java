/*
 * Base for API implementations: it keeps the typed interface passed to the constructor for
 * getInterface, and takes its promise handling from AbstractToolWithPromise.
 */
package com.dorsavia.soa;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.AbstractToolWithPromise;

public abstract class AbstractAPI<T extends API<T>> extends AbstractToolWithPromise<T> implements API<T> {

    private static final Log log = Logging.get(AbstractAPI.class);
    private final Class<T> type;

    public AbstractAPI(SOAContext ctx, Class<T> type) {
        super(ctx);
        this.type = type;
        if (log.isDebugEnabled())
            log.debug("Instantiated %s in %s", this, ctx.getProcessId());
    }

    /**
     * get API's typed interface
     */
    @Override
    public Class<T> getInterface() {
        return type;
    }

    /**
     * {inheritDoc}
     */
    public void init(SOAContext context) throws Exception {
        // With no setup of its own, init calls fireReady directly; subclasses that must prepare
        // before becoming ready override it.
        fireReady();
    }

    /**
     * {inheritDoc}
     */
    @Override
    public void dispose() throws Exception {
    }


}
