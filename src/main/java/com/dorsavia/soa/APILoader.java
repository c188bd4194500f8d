package com.dorsavia.soa;

/**
 * How to load an api
 *
 */
public interface APILoader<T> {
    /**
     * which API interface can be loaded
     */
    Class<T> getAPIClass();

    /**
     * when multiple loaders can load the same
     */
    default int score() {
        // Zero unless overridden; ranks loaders offering the same API class.
        return 0;
    }

    /**
     * create the API
     */
    T loadAPI(SOAContext context);

}
