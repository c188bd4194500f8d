package com.dorsavia.event.wrapper;

/**
 * interface to used wrappers in queue to measure or enrich runnable execution.
 */
public interface RunnableWrapper {

    /**
     * logically, call r.run(), produce your tracking/wrapping logic around this
     * call.
     */
    void run(final Runnable r);
    
}
